/*
 * Wraps the bound billing service for one app. startSetup binds the service and checks support.
 * After that, queryInventoryAsync, launchPurchaseFlow with handleActivityResult, and consumeAsync
 * may each run, but only one at a time under the asyncInProgress flag. Inventory and consume calls
 * run on new threads and hand back through mainHandler. A purchase starts on the caller's thread
 * and finishes when the activity passes its result in. dispose unbinds, and after it every call
 * that checks setup throws.
 */
package com.draravio.musicvu.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import com.android.vending.billing.IInAppBillingService;

/**
 * Talks to the app store's in-app billing service (API version 3, "inapp" items): setup, the
 * owned items, the purchase flow and consuming. Listeners are answered on the main thread.
 * Purchases count only when their signature verifies against the key given to the constructor.
 */
public class BillingHelper {

    /**
     * The helper's own codes are all negative, apart from the service's response codes, where 0
     * means success.
     */
    public static final int REMOTE_EXCEPTION = -1001;
    public static final int BAD_RESPONSE = -1002;
    public static final int VERIFICATION_FAILED = -1003;
    public static final int SEND_INTENT_FAILED = -1004;
    public static final int USER_CANCELLED = -1005;
    public static final int MISSING_TOKEN = -1007;
    public static final int UNKNOWN_ERROR = -1008;

    /**
     * Callbacks come on the main thread, except a failed bind in startSetup and a failed
     * launchPurchaseFlow, which answer on the caller's thread, and handleActivityResult, which
     * answers on whatever thread calls it.
     */
    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private static final String TAG = "BillingHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";
    private static final String UNAVAILABLE = "Billing service unavailable on device";

    /**
     * The application context where one exists, so the helper holds no Activity.
     */
    private final Context context;
    private final String publicKey;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private boolean debugLogging = false;
    /**
     * setupDone turns true only when isSupported returns 0 and false again on dispose; disposed is
     * never cleared, so a disposed helper cannot be set up again.
     */
    private boolean setupDone = false;
    private boolean disposed = false;
    /**
     * flagStartAsync sets these and throws if they are already set; flagEndAsync clears them.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";

    /**
     * service is set on connect and nulled on disconnect or dispose; connection stays non-null
     * from startSetup until a failed bind or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;
    private boolean bound = false;

    /**
     * State of the pending purchase: set when the buy intent launches, then read and cleared by
     * handleActivityResult.
     */
    private int purchaseRequestCode;
    private PurchaseFinishedListener purchaseListener;

    public BillingHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Must run once, before any other operation; the listener gets at most one answer, and none if
     * the service never connects or dispose comes first.
     */
    public void startSetup(final SetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("Billing helper was disposed");
        }
        if (setupDone || connection != null) {
            throw new IllegalStateException("Billing helper is already set up");
        }
        logDebug("Starting in-app billing setup.");
        connection = new ServiceConnection() {
            private SetupFinishedListener pending = listener;

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connect after dispose is ignored, so a disposed helper never regains a
                // service.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                // pending is cleared after the first answer, so later reconnects only refresh
                // service.
                if (pending == null) {
                    logDebug("Billing service reconnected.");
                    return;
                }
                SetupFinishedListener answer = pending;
                pending = null;
                if (service == null) {
                    answer(answer, new BillingResult(UNKNOWN_ERROR, UNAVAILABLE));
                    return;
                }
                logDebug("Billing service connected.");
                BillingResult result;
                try {
                    // Any non-zero code goes to the listener as is, and setupDone stays false.
                    int response = service.isSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
                    if (response == 0) {
                        setupDone = true;
                        result = new BillingResult(0, "Setup successful.");
                    } else {
                        result = new BillingResult(response, "Error checking for billing v3 support.");
                    }
                } catch (RemoteException e) {
                    result = new BillingResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result);
                answer(answer, result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                service = null;
            }
        };

        // The bind goes explicitly to the store package, so no other app's service answers this
        // action.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            Log.w(TAG, "Binding the billing service failed: " + e);
            bound = false;
        }
        // When binding fails, the listener is told at once on this thread, and connection is
        // dropped so startSetup may be called again.
        if (!bound) {
            logDebug("Billing service unavailable.");
            connection = null;
            answer(listener, new BillingResult(UNKNOWN_ERROR, UNAVAILABLE));
        }
    }

    /**
     * Reads all owned items on a new thread, and the listener gets the inventory only on success,
     * otherwise null. The async flag stays set until the main-thread callback, so no other
     * operation can start meanwhile.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Read here on the caller's thread, so the worker keeps this reference even if dispose
        // nulls the field.
        final IInAppBillingService billing = service;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                BillingResult result;
                try {
                    result = queryPurchases(billing, packageName, inventory);
                } catch (RemoteException e) {
                    result = new BillingResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new BillingResult(BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                } catch (RuntimeException e) {
                    Log.w(TAG, "Error refreshing inventory: " + e);
                    result = new BillingResult(UNKNOWN_ERROR, "Unknown error while refreshing inventory.");
                }
                final BillingResult finalResult = result;
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                logDebug("Inventory query finished: " + result);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared even after dispose; only the listener call is
                        // skipped.
                        flagEndAsync();
                        if (!disposed && listener != null) {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    }
                });
            }
        }, "BillingHelper inventory").start();
    }

    /**
     * Asks the service for a buy intent and starts it for a result on activity. On success the
     * flag stays set, and the outcome arrives through handleActivityResult with the same
     * requestCode. Any failure clears the flag and calls the listener at once with a null
     * purchase. payload goes to the service as given.
     */
    @SuppressWarnings("deprecation")
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   PurchaseFinishedListener listener, String payload) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        BillingResult failure;
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = service.buyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
            int response = getResponseCode(buyIntentBundle);
            if (response != 0) {
                failure = new BillingResult(response, "Unable to buy item");
            } else {
                // BUY_INTENT is read only after a 0 response code.
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                if (pendingIntent == null) {
                    failure = new BillingResult(BAD_RESPONSE, "No buy intent in the service response.");
                } else {
                    logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                            new Intent(), 0, 0, 0);
                    return;
                }
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new BillingResult(SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new BillingResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        } catch (RuntimeException e) {
            Log.w(TAG, "Error starting purchase flow: " + e);
            failure = new BillingResult(UNKNOWN_ERROR, "Unknown error while starting purchase flow.");
        }
        // Reached only on failure, since the success path returns after launching.
        purchaseListener = null;
        flagEndAsync();
        logDebug("Purchase flow failed: " + failure);
        if (listener != null) {
            listener.onPurchaseFinished(failure, null);
        }
    }

    /**
     * Returns false and does nothing when requestCode is not the pending purchase's or nothing is
     * pending, so the caller can handle the result itself. Otherwise the pending state and async
     * flag are cleared before the result is worked out.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        PurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        flagEndAsync();

        BillingResult result;
        Purchase purchase = null;
        // The checks run in order: cancel, no data, a non-zero response code, missing data or
        // signature, then parsing and signature. The first that fails decides the result, and a
        // missing RESPONSE_CODE counts as 0.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new BillingResult(USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new BillingResult(BAD_RESPONSE, "Null data in purchase result.");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != 0) {
                result = new BillingResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || dataSignature == null) {
                result = new BillingResult(UNKNOWN_ERROR, "Purchase data or signature missing in purchase result.");
            } else {
                try {
                    // Parsed before verifying so the failure message can name the sku; unparsable
                    // data gives BAD_RESPONSE even when the signature would match.
                    Purchase parsed = new Purchase(purchaseData, dataSignature);
                    if (verifySignature(purchaseData, dataSignature)) {
                        purchase = parsed;
                        result = new BillingResult(0, "Success");
                    } else {
                        result = new BillingResult(VERIFICATION_FAILED,
                                "Signature verification failed for sku " + parsed.getSku());
                    }
                } catch (JSONException e) {
                    result = new BillingResult(BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        if (listener != null) {
            listener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Consumes purchase by its token on a new thread and reports on the main thread with the same
     * purchase.
     */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        final IInAppBillingService billing = service;
        final String packageName = context.getPackageName();
        new Thread(new Runnable() {
            @Override
            public void run() {
                BillingResult result;
                String token = purchase.getToken();
                // An empty or null token gives MISSING_TOKEN without calling the service.
                if (TextUtils.isEmpty(token)) {
                    result = new BillingResult(MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
                } else {
                    try {
                        int response = billing.consumeItem(API_VERSION, packageName, token);
                        if (response == 0) {
                            result = new BillingResult(0, "Successful consume of sku " + purchase.getSku());
                        } else {
                            result = new BillingResult(response, "Error consuming sku " + purchase.getSku());
                        }
                    } catch (RemoteException e) {
                        result = new BillingResult(REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Error consuming: " + e);
                        result = new BillingResult(UNKNOWN_ERROR, "Unknown error while consuming sku " + purchase.getSku());
                    }
                }
                final BillingResult finalResult = result;
                logDebug("Consume finished: " + result);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        if (!disposed && listener != null) {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    }
                });
            }
        }, "BillingHelper consume").start();
    }

    /**
     * Public, so callers can clear the flag themselves; with nothing in progress it only resets
     * the name.
     */
    public void flagEndAsync() {
        if (asyncInProgress) {
            logDebug("Ending async operation: " + asyncOperation);
        }
        asyncInProgress = false;
        asyncOperation = "";
    }

    /**
     * disposed is set first, so later service callbacks and posted results do nothing. Unbinding
     * happens only after a successful bind, and an unbinding error is logged, not thrown. A second
     * call only logs.
     */
    public void dispose() {
        logDebug("Disposing.");
        disposed = true;
        setupDone = false;
        if (bound && connection != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unbinding the billing service failed: " + e);
            }
        }
        bound = false;
        connection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * Fetches pages of owned items until the service sends no continuation token. Each page needs
     * a 0 response code and two lists of equal length, or the query ends with that error. On that
     * error the caller drops the inventory, including earlier pages' items. Items that fail
     * verification are left out without failing the query, and a JSONException from parsing
     * propagates.
     */
    private BillingResult queryPurchases(IInAppBillingService billing, String packageName, Inventory inventory)
            throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            logDebug("Querying owned items, continuation token: " + continuationToken);
            Bundle ownedItems = billing.getPurchaseList(API_VERSION, packageName, ITEM_TYPE, continuationToken);
            int response = getResponseCode(ownedItems);
            if (response != 0) {
                return new BillingResult(response, "Error refreshing inventory (querying owned items).");
            }
            if (!ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                    || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                return new BillingResult(BAD_RESPONSE, "Bundle returned from getPurchaseList doesn't contain required fields.");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
                return new BillingResult(BAD_RESPONSE, "Bundle returned from getPurchaseList has mismatched lists.");
            }
            for (int index = 0; index < purchaseDataList.size(); ++index) {
                String purchaseData = purchaseDataList.get(index);
                String signature = signatureList.get(index);
                if (verifySignature(purchaseData, signature)) {
                    Purchase purchase = new Purchase(purchaseData, signature);
                    logDebug("Owned item verified: " + purchase.getSku());
                    inventory.addPurchase(purchase);
                } else {
                    Log.w(TAG, "Signature verification failed; an owned item is left out of the inventory.");
                }
            }
            // A null or empty token ends the loop.
            continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return new BillingResult(0, "Inventory refresh successful.");
    }

    /**
     * RESPONSE_CODE of a service bundle or of result extras: 0 when missing, BAD_RESPONSE when
     * the bundle is null or the value has an unexpected type.
     */
    @SuppressWarnings("deprecation")
    private static int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return BAD_RESPONSE;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return (Integer) code;
        } else if (code instanceof Long) {
            // A long code is narrowed to int.
            return (int) (long) (Long) code;
        }
        Log.w(TAG, "Unexpected type for RESPONSE_CODE: " + code.getClass().getName());
        return BAD_RESPONSE;
    }

    /**
     * With no key, data or signature, nothing verifies. The key is decoded from Base64 X.509 form
     * on each call. SHA1withRSA checks the UTF-8 bytes of purchaseData exactly as received, and
     * bad Base64 ends in false through the catch.
     */
    private boolean verifySignature(String purchaseData, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // the exception's class only: its text might quote the key
            Log.w(TAG, "Signature verification error: " + e.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * A null service also counts as not set up, as after a disconnect until the service
     * reconnects.
     */
    private void checkSetupDone(String operation) {
        if (disposed) {
            throw new IllegalStateException("Billing helper was disposed; cannot perform " + operation);
        }
        if (!setupDone || service == null) {
            throw new IllegalStateException("Billing helper is not set up; cannot perform " + operation);
        }
    }

    /**
     * Throws rather than queuing, naming both operations; a caller must wait for the running one
     * to end or call flagEndAsync.
     */
    private void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncInProgress = true;
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void answer(SetupFinishedListener listener, BillingResult result) {
        if (listener != null) {
            listener.onSetupFinished(result);
        }
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
