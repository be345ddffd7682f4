// A stand-in for the app store's billing service, which can't be had here (no store app on the
// host). It answers as for a user who has not paid: billing is supported, nothing is owned, and a
// purchase ends with the user not paying. Only a test's own addOwnedPurchase call gives it an
// owned purchase.
package app.billing.stub;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

import com.android.vending.billing.IInAppBillingService;

public class FakeBillingService extends IInAppBillingService.Stub {

    private final ArrayList<String> ownedPurchases = new ArrayList<String>();
    private final ArrayList<String> ownedSignatures = new ArrayList<String>();

    public FakeBillingService() {
        // so that IInAppBillingService.Stub.asInterface hands this object back locally
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    /**
     * Lists an owned purchase (its JSON and signature) in later getPurchaseList answers.
     */
    public synchronized void addOwnedPurchase(String purchaseJson, String signature) {
        ownedPurchases.add(purchaseJson);
        ownedSignatures.add(signature);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isSupported(int apiVersion, String packageName, String itemType) {
        return 0;
    }

    @Override
    public synchronized Bundle getPurchaseList(int apiVersion, String packageName, String itemType,
                                               String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedPurchases));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
        return bundle;
    }

    @Override
    public Bundle buyIntent(int apiVersion, String packageName, String sku, String itemType,
                            String developerPayload) {
        // the user did not pay
        Bundle bundle = new Bundle();
        // Code 1 means the user cancelled; unlike the store, no BUY_INTENT is ever given.
        bundle.putInt("RESPONSE_CODE", 1);
        return bundle;
    }

    @Override
    public int consumeItem(int apiVersion, String packageName, String purchaseToken) {
        // Returns success, yet the purchase stays listed; the store drops consumed purchases.
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String itemType, Bundle querySkus) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return bundle;
    }
}
