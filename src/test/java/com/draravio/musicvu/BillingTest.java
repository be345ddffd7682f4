/*
 * Drives in-app billing for the premium unlock under Robolectric, with a FakeBillingService bound
 * to the billing intent and two RSA key pairs. The public half of storeKey is handed to
 * BillingHelper, so purchase data signed with its private half verifies and data signed with
 * otherKey does not. Some tests go through the settings screen's unlock preference and its
 * purchase listener; others call BillingHelper directly. Billing answers come from background
 * threads and are posted to the main looper, so each wait goes through settle, which pumps that
 * looper until a condition holds or 5 s pass.
 */
package com.draravio.musicvu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.draravio.musicvu.billing.BillingHelper;
import com.draravio.musicvu.billing.BillingResult;
import com.draravio.musicvu.billing.Inventory;
import com.draravio.musicvu.billing.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.billing.stub.FakeBillingService;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Its public key, Base64-encoded, is the key setUpHelper gives BillingHelper to verify
     * signatures with.
     */
    private KeyPair storeKey;
    /**
     * A second key pair whose signatures must be rejected, because the helper never learns its
     * public key.
     */
    private KeyPair otherKey;
    /**
     * Set by purchaseFinished. JUnit makes a new test instance for each test, so this field and
     * purchase start null in every test.
     */
    private BillingResult result;
    private Purchase purchase;

    /**
     * The unlock flag is set through a static method, so it is cleared here and again in tearDown;
     * otherwise an unlock in one test could carry into the next. Two fresh 1024-bit RSA pairs per
     * test keep signatures independent between tests.
     */
    @Before
    public void setUp() throws Exception {
        PreferencesFromXml.setUnlocked(false);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        storeKey = generator.generateKeyPair();
        otherKey = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        PreferencesFromXml.setUnlocked(false);
    }

    @Test
    public void unpaidStaysLockedAndUnlockTapEndsWithPurchaseError() throws Exception {
        // Without this binding the settings screen's billing setup fails, as the next test shows.
        register(new FakeBillingService());
        PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        // Waits until no billing thread runs and the looper is idle, so setup and any query finish
        // before the preference is read.
        settle(() -> !billingBusy());
        Preference unlock = settings.findPreference("do_unlock");
        assertTrue(unlock.isEnabled());
        assertEquals("Unlock premium meters", unlock.getTitle().toString());

        // Calls the click listener directly, so the tap's own handling is what is tested. With the
        // plain FakeBillingService the flow ends in the purchase error toast and the flag stays
        // false.
        unlock.getOnPreferenceClickListener().onPreferenceClick(unlock);
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().startsWith("Music VU in-app billing purchase error"));
        assertFalse(PreferencesFromXml.isUnlocked());
    }

    @Test
    public void withoutBillingServiceSetupFailsAndUnlockTapShowsError() throws Exception {
        // No register call here: the billing intent reaches no service, so setup answers with the
        // problem toast that settle waits for.
        PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Music VU: Problem initiating premium meter unlock check"));

        Preference unlock = settings.findPreference("do_unlock");
        // With setup failed, a tap still gets an answer: an "Error purchasing" toast.
        unlock.getOnPreferenceClickListener().onPreferenceClick(unlock);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing"));
    }

    @Test
    public void inventoryHoldsOnlyPurchasesSignedWithTheStoreKey() throws Exception {
        FakeBillingService store = new FakeBillingService();
        BillingHelper helper = setUpHelper(store);
        // The same JSON is added twice with different signatures, so the signature alone decides
        // which copy counts.
        String json = purchaseJson("payload");
        store.addOwnedPurchase(json, sign(json, otherKey.getPrivate()));
        // Signed with otherKey, the purchase is left out of the inventory, so getPurchase answers
        // null.
        assertNull(queryInventory(helper).getPurchase("premium"));

        store.addOwnedPurchase(json, sign(json, storeKey.getPrivate()));
        // Signed with storeKey it verifies, and the payload read back through Purchase shows that
        // the JSON reached the inventory intact.
        assertEquals("payload", queryInventory(helper).getPurchase("premium").getDeveloperPayload());
    }

    @Test
    public void purchaseResultAnswersWithThePurchaseOnlyWhenItVerifies() throws Exception {
        // This store answers with a Bundle whose BUY_INTENT holds a PendingIntent, so
        // launchPurchaseFlow starts the flow and waits for handleActivityResult instead of failing
        // at once.
        BillingHelper helper = setUpHelper(new FakeBillingService() {
            @Override
            public Bundle buyIntent(int api, String pkg, String sku, String type, String payload) {
                Bundle bundle = new Bundle();   // a store whose user goes on to pay
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                        RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String json = purchaseJson("payload");

        helper.launchPurchaseFlow(activity, "premium", 10001, this::purchaseFinished, "payload");
        // Launching alone does not call the listener; the answer comes with the activity result.
        assertNull(result);
        // handleActivityResult returns true because 10001 is the request code given to
        // launchPurchaseFlow. The Intent carries response 0, the purchase JSON and its signature.
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, purchaseResult(json, storeKey.getPrivate())));
        assertTrue(result.isSuccess());
        assertEquals("premium", purchase.getSku());

        // A second flow with the same request code. purchaseFinished overwrites both fields, so
        // the null purchase below is this call's answer and not a leftover.
        helper.launchPurchaseFlow(activity, "premium", 10001, this::purchaseFinished, "payload");
        assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, purchaseResult(json, otherKey.getPrivate())));
        // A bad signature is answered with VERIFICATION_FAILED as the response and no purchase.
        assertEquals(BillingHelper.VERIFICATION_FAILED, result.getResponse());
        assertNull(purchase);
    }

    @Test
    public void purchaseWithThePurchasePayloadUnlocksAndIsRemembered() throws Exception {
        // A one-element array lets the anonymous service hand out the payload that the settings
        // screen sends with its buy request.
        String[] payload = new String[1];
        register(new FakeBillingService() {
            @Override
            public Bundle buyIntent(int api, String pkg, String sku, String type, String developerPayload) {
                // Records the payload, then leaves the buy answer to the default service.
                payload[0] = developerPayload;
                return super.buyIntent(api, pkg, sku, type, developerPayload);
            }
        });
        PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
        settle(() -> !billingBusy());
        Preference unlock = settings.findPreference("do_unlock");
        unlock.getOnPreferenceClickListener().onPreferenceClick(unlock);
        // The tap must send a developer payload with the buy request; the purchases below are
        // judged against it.
        assertNotNull(payload[0]);
        BillingResult success = new BillingResult(0, "Success");

        // Calling the listener directly bypasses BillingHelper, so the signature "s" is not
        // checked here. What fails is the payload "forged", which differs from the one sent, and
        // the toast and the locked state show that the purchase was refused.
        settings.purchaseListener.onPurchaseFinished(success, new Purchase(purchaseJson("forged"), "s"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("authenticity verification failed"));
        assertFalse(PreferencesFromXml.isUnlocked());
        // Lets that background work end before the matching purchase is delivered.
        settle(() -> !billingBusy());   // the mismatched purchase is consumed

        // The same JSON built with the recorded payload matches, so this purchase unlocks.
        settings.purchaseListener.onPurchaseFinished(success, new Purchase(purchaseJson(payload[0]), "s"));
        assertTrue(PreferencesFromXml.isUnlocked());
        // Once unlocked, the preference is disabled and retitled, so it cannot be bought a second
        // time.
        assertFalse(unlock.isEnabled());
        assertEquals("Premium meters unlocked", unlock.getTitle().toString());
        // Clearing the in-memory flag and re-running initPreferences shows that the unlock comes
        // back from the stored "isunlocked" preference, not only from memory.
        PreferencesFromXml.setUnlocked(false);
        MusicVUAppWidgetProvider.initPreferences(settings, false);   // as at the next start
        assertTrue(PreferencesFromXml.isUnlocked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("isunlocked", false));
    }

    /**
     * Matches the listener's two-argument shape and keeps its last answer in the fields. Each call
     * replaces both fields.
     */
    private void purchaseFinished(BillingResult finished, Purchase purchased) {
        result = finished;
        purchase = purchased;
    }

    /**
     * Binds the store, builds a helper with the storeKey public key and waits for startSetup to
     * answer. A failed setup stops the test here rather than at a later assertion.
     */
    private BillingHelper setUpHelper(FakeBillingService store) throws Exception {
        register(store);
        BillingHelper helper = new BillingHelper(RuntimeEnvironment.getApplication(),
                Base64.getEncoder().encodeToString(storeKey.getPublic().getEncoded()));
        // Lambdas can only capture effectively final locals, so a one-element array carries the
        // answer out.
        BillingResult[] setup = new BillingResult[1];
        helper.startSetup(r -> setup[0] = r);
        settle(() -> setup[0] != null);
        assertTrue(setup[0].isSuccess());
        return helper;
    }

    /**
     * Waits for the query to answer with a non-null inventory. A query that answers null ends in
     * settle's 5 s failure.
     */
    private static Inventory queryInventory(BillingHelper helper) throws Exception {
        Inventory[] inventory = new Inventory[1];
        helper.queryInventoryAsync((r, i) -> inventory[0] = i);
        settle(() -> inventory[0] != null);
        return inventory[0];
    }

    /**
     * Builds the Intent a purchase screen returns: response 0, the purchase JSON and its signature
     * made with the given key.
     */
    private static Intent purchaseResult(String json, PrivateKey key) throws Exception {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
                .putExtra("INAPP_DATA_SIGNATURE", sign(json, key));
    }

    /**
     * The payload is inserted without escaping, so it must not contain quotes or backslashes. The
     * token is stored as purchaseToken; Purchase falls back to that field when there is no token
     * field, so getToken gives "t".
     */
    private static String purchaseJson(String payload) {
        return "{\"productId\":\"premium\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"t\"}";
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and Base64-encodes the result. As the tests above
     * show, this verifies when the key is storeKey's private half.
     */
    private static String sign(String json, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    /**
     * Makes Robolectric answer a bindService for the billing action, addressed to that package,
     * with the given service object.
     */
    private static void register(FakeBillingService store) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), store);
    }

    /**
     * Busy while any thread's name starts with BillingHelper or the main looper still has queued
     * work. Both must be clear before the next step reads results.
     */
    private static boolean billingBusy() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("BillingHelper"))
                || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    // the billing threads post their answers to the main looper
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // 250 tries with 20 ms sleeps add up to the 5 s in the failure message. The looper is
        // pumped before each check so that posted answers are delivered.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("billing did not answer in 5 s");
    }
}
