/*
 * Robolectric tests that drive IapHelper against an in-process billing store and read each answer
 * from the listener calls it records. start installs a store into the host activity, sets a
 * recording listener and waits for onStarted. Each request returns an id, and answer waits until
 * the listener call tagged with that id arrives, then parses its JSON. Purchases go through
 * runBuyFlow, which plays the IapActivity that a purchase starts and feeds it a buy result. Signed
 * purchase data uses a fresh RSA key that setTestKey installs as the application key, so
 * setTestKey must come before sign.
 */
package org.galvivo.iap.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.LocalBillingStore;

import org.galvivo.GameHost;
import org.galvivo.example.UnityHost;
import org.galvivo.foundation.Foundation;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IapTest {

    /**
     * Two products keyed by productId; the short-form test expects sword's 1990000 micros to come
     * back as 1.99 with a euro symbol, and without title or description.
     */
    private static final String CATALOG = "[{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
            + "\"price_currency_code\":\"USD\",\"title\":\"Gem\",\"description\":\"A gem\"},"
            + "{\"productId\":\"sword\",\"type\":\"inapp\",\"price\":\"€1.99\",\"price_amount_micros\":1990000,"
            + "\"price_currency_code\":\"EUR\",\"title\":\"Sword\",\"description\":\"A sword\"}]";

    /**
     * Every listener call in the order it arrives, as a string such as
     * "IapHelperListener.onStarted[0]" or a name followed by "[id, json]"; start waits for it to
     * become non-empty, so tests clear it before a second start.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Set by setTestKey; sign reads it, so calling sign before setTestKey throws a
     * NullPointerException.
     */
    private KeyPair key;

    /** A store where the game paid for some items: test code alone makes purchases paid. */
    static class PaidStore extends LocalBillingStore {
        /**
         * Maps each sku to {purchase data, signature}; insertion order decides the order in which
         * getPurchases lists them.
         */
        final Map<String, String[]> owned = new LinkedHashMap<>();
        /**
         * Purchase tokens in the order consumePurchase received them.
         */
        final List<String> consumed = new ArrayList<>();
        /**
         * Returned as is by isBillingSupported; 0 means supported, and a test sets 3 to make start
         * answer 3.
         */
        int supported = 0;

        PaidStore() throws Exception {
            super(RuntimeEnvironment.getApplication(), CATALOG);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return supported;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // An owned sku gets a bundle with only the already-owned code and no BUY_INTENT, so no
            // buy flow starts.
            if (owned.containsKey(sku)) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", IapResult.IAP_ITEM_ALREADY_OWNED);
                return bundle;
            }
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // Starts from the parent's empty lists and appends each owned item to all three lists
            // at the same index, for inapp queries only.
            Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
            for (Map.Entry<String, String[]> item : owned.entrySet()) {
                if (type.equals("inapp")) {
                    bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(item.getKey());
                    bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(item.getValue()[0]);
                    bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(item.getValue()[1]);
                }
            }
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // Records the token and always reports success, so the consumed list shows which
            // purchases the code under test consumed.
            consumed.add(purchaseToken);
            return 0;
        }
    }

    private static LocalBillingStore unpaidStore() throws Exception {
        return new LocalBillingStore(RuntimeEnvironment.getApplication(), CATALOG);
    }

    private ActivityController<Activity> start(LocalBillingStore store) {
        ActivityController<Activity> activity = GameHost.start();
        // A null store leaves no billing service installed, which the no-service test relies on.
        if (store != null) {
            UnityHost.installBillingStore(activity.get(), store);
        }
        // The listener is set before IapHelper.start so that the onStarted call lands in calls;
        // the wait returns once that first call arrives.
        IapHelper.setListener(UnityHost.printingListener(IapHelperListener.class, calls));
        IapHelper.start();
        UnityHost.idleUntil(() -> !calls.isEmpty());
        return activity;
    }

    /** The JSON of the listener call with that request id, once it has come. */
    private JSONObject answer(int requestId) throws Exception {
        // Matching "[id, " with its bracket keeps id 5 from matching a call for id 15. The JSON is
        // the text after the first ", " up to, but not including, the closing bracket.
        UnityHost.idleUntil(() -> calls.stream().anyMatch(call -> call.contains("[" + requestId + ", ")));
        String call = calls.stream().filter(c -> c.contains("[" + requestId + ", ")).findFirst().get();
        return new JSONObject(call.substring(call.indexOf(", ") + 2, call.length() - 1));
    }

    /** Sets the application public key to a fresh test key, in the chunked form Foundation reads. */
    private void setTestKey() throws Exception {
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String encoded = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
        // The head is the chunk count in two digits, then each chunk's index and length in two
        // digits each, followed by all chunks joined. For example, 392 characters give (392+98)/99
        // = 4 chunks and the head "04" "0099" "0199" "0299" "0395".
        StringBuilder head = new StringBuilder(String.format("%02d", (encoded.length() + 98) / 99));
        StringBuilder chunks = new StringBuilder();
        for (int i = 0; i * 99 < encoded.length(); i++) {
            String chunk = encoded.substring(i * 99, Math.min(encoded.length(), i * 99 + 99));
            head.append(String.format("%02d%02d", i, chunk.length()));
            chunks.append(chunk);
        }
        Foundation.setEncodedApplicationPublicKey(head.toString() + chunks);
    }

    private String sign(String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, using the private half of the test key and
        // Base64-encoded; this is the form the verification tests expect to pass.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static String purchaseData(String sku, int state) {
        // purchaseState 0 is the state that the purchased-items test keeps; the token is "token-"
        // plus the sku, which the consumed-list check relies on.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\",\"purchaseState\":" + state + "}";
    }

    /** Runs the buy flow that IapActivity starts: the store's buy screen, or the given result where there is one. */
    private void runBuyFlow(Activity activity, Integer resultCode, Intent data) {
        // The purchase call started IapActivity from the host activity; its intent carries the
        // request code that is passed back below.
        Intent iapIntent = shadowOf(activity).getNextStartedActivity();
        ActivityController<IapActivity> iap = Robolectric.buildActivity(IapActivity.class, iapIntent).setup();
        // IapActivity launches the store's buy intent for a result; the sender wraps the
        // PendingIntent that getBuyIntent returned.
        RoboIntentSender sender = (RoboIntentSender) shadowOf(iap.get()).getLastIntentSenderRequest().intentSender;
        // With no result given, the store's BuyScreen is created from the saved intent and its own
        // result is used, which for LocalBillingStore is a cancel.
        if (resultCode == null) {
            Activity buyScreen = Robolectric.buildActivity(LocalBillingStore.BuyScreen.class,
                    shadowOf(sender.getPendingIntent()).getSavedIntent()).create().get();
            resultCode = shadowOf(buyScreen).getResultCode();
            data = shadowOf(buyScreen).getResultIntent();
        }
        // Delivering the result must finish IapActivity. Each call takes the next started
        // activity, so each call must follow exactly one purchase that reached a buy intent.
        shadowOf(iap.get()).callOnActivityResult(iapIntent.getIntExtra(IapActivity.KEY_REQUEST_CODE, 0), resultCode, data);
        assertTrue(iap.get().isFinishing());
    }

    private static Intent paidResult(String data, String signature) {
        // The extras a paid buy flow returns: code 0, the purchase JSON and its signature.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Test
    public void startBindsTheStoreAndTheActivitysDestroyUnbindsIt() throws Exception {
        ActivityController<Activity> controller = start(unpaidStore());
        Activity activity = controller.get();
        // onStarted[0] means billing started, and exactly one service connection is bound.
        assertEquals("IapHelperListener.onStarted[0]", calls.get(0));
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());

        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        // Once destroy has unbound the store, a request answers the disposed code.
        assertEquals(IapResult.IAP_OBJECT_DISPOSED_EXCEPTION, answer(IapHelper.requestPurchasedItems()).getInt("resultCode"));
    }

    @Test
    public void withNoBillingServiceOrNoSupportStartAnswers3() throws Exception {
        // With no store installed, start answers 3, and later requests answer 3 as well.
        start(null);
        assertEquals("IapHelperListener.onStarted[3]", calls.get(0));
        assertEquals(3, answer(IapHelper.requestProductsDetails(new String[]{"gem"})).getInt("resultCode"));

        // Cleared so that start waits for the new onStarted instead of returning on the old call,
        // and so that get(0) is the new one.
        calls.clear();
        PaidStore store = new PaidStore();
        // The service exists but reports billing unavailable, which also gives onStarted[3].
        store.supported = 3;
        start(store);
        assertEquals("IapHelperListener.onStarted[3]", calls.get(0));
    }

    @Test
    public void productsDetailsAreAnsweredInShortForm() throws Exception {
        start(unpaidStore());
        // The unknown sku is dropped; sword comes back without title or description, with micros
        // divided by a million and a currency symbol added.
        JSONObject details = answer(IapHelper.requestProductsDetails(new String[]{"sword", "unknown"}));
        assertEquals("[{\"productId\":\"sword\",\"price\":\"€1.99\",\"type\":\"inapp\",\"price_amount_micros\":1.99,"
                + "\"price_currency_code\":\"EUR\",\"price_currency_symbol\":\"€\"}]", details.getJSONArray("data").toString());

        // A null sku array answers success with the message "Empty request" and an empty list.
        JSONObject empty = answer(IapHelper.requestProductsDetails(null));
        assertEquals(0, empty.getInt("resultCode"));
        assertEquals("Empty request", empty.getString("resultMessage"));
        assertEquals(0, empty.getJSONArray("data").length());
    }

    @Test
    public void purchasedItemsAreTheOwnedOnesInStatePurchasedThatVerify() throws Exception {
        PaidStore store = new PaidStore();
        start(store);
        // PaidStore reads owned on each getPurchases call, so items added after start still show
        // up in the request.
        setTestKey();
        store.owned.put("gem", new String[]{purchaseData("gem", 0), sign(purchaseData("gem", 0))});
        store.owned.put("sword", new String[]{purchaseData("sword", 1), sign(purchaseData("sword", 1))});
        // shield is in state 0 but is signed over other text, and sword is in state 1, so only gem
        // is answered.
        store.owned.put("shield", new String[]{purchaseData("shield", 0), sign("forged")});

        assertEquals("[\"gem\"]", answer(IapHelper.requestPurchasedItems()).getJSONArray("data").toString());
    }

    @Test
    public void anUnpaidBuyFlowEndsCancelledAndASecondPurchaseMeanwhileIsBusy() throws Exception {
        Activity activity = start(unpaidStore()).get();

        // The first purchase holds the lock until its buy flow ends, so the second one answers
        // busy at once.
        int first = IapHelper.purchaseNonConsumable("gem", "payload");
        int busy = IapHelper.purchaseConsumable("sword", null);
        assertEquals(IapResult.IAP_BUSY, answer(busy).getInt("resultCode"));
        runBuyFlow(activity, null, null);
        assertEquals(IapResult.IAP_USER_CANCELED, answer(first).getInt("resultCode"));

        // A sku not in the catalog makes getBuyIntent answer 4, which maps to item unavailable;
        // not getting busy here shows that the cancelled flow released the lock.
        assertEquals(IapResult.IAP_ITEM_UNAVAILABLE, answer(IapHelper.purchaseNonConsumable("unknown", null)).getInt("resultCode"));
    }

    @Test
    public void buyFlowAnswersMapToResultCodesAndEachReleasesTheLock() throws Exception {
        Activity activity = start(unpaidStore()).get();
        // Each row holds the activity result code, the result intent and the expected code: a long
        // RESPONSE_CODE of 7 reads as already owned, code 0 without purchase data or no intent at
        // all is a bad response, and a result other than OK is unknown.
        Object[][] answers = {
                {Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7L), IapResult.IAP_ITEM_ALREADY_OWNED},
                {Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0), IapResult.IAP_BAD_RESPONSE_EXCEPTION},
                {Activity.RESULT_OK, null, IapResult.IAP_BAD_RESPONSE_EXCEPTION},
                {Activity.RESULT_FIRST_USER, new Intent().putExtra("RESPONSE_CODE", 0), IapResult.IAP_UNKNOWN_EXCEPTION},
        };
        for (Object[] answer : answers) {
            // A fresh purchase each round would answer busy if the previous flow had kept the
            // lock.
            int purchase = IapHelper.purchaseNonConsumable("gem", null);
            runBuyFlow(activity, (Integer) answer[0], (Intent) answer[1]);
            assertEquals(answer[2], answer(purchase).getInt("resultCode"));
        }
    }

    @Test
    public void aPaidPurchaseIsVerifiedAndAConsumableIsConsumed() throws Exception {
        PaidStore store = new PaidStore();
        Activity activity = start(store).get();
        setTestKey();

        int nonConsumable = IapHelper.purchaseNonConsumable("gem", null);
        // A result signed with the test key passes, and its purchase data comes back unchanged in
        // the receipt.
        runBuyFlow(activity, Activity.RESULT_OK, paidResult(purchaseData("gem", 0), sign(purchaseData("gem", 0))));
        JSONObject receipt = answer(nonConsumable);
        assertEquals(0, receipt.getInt("resultCode"));
        assertEquals(purchaseData("gem", 0), receipt.getJSONObject("data").getString("purchaseData"));

        int forged = IapHelper.purchaseNonConsumable("gem", null);
        // The same data signed over other text fails verification.
        runBuyFlow(activity, Activity.RESULT_OK, paidResult(purchaseData("gem", 0), sign("forged")));
        assertEquals(IapResult.IAP_VERIFICATION_FAILED, answer(forged).getInt("resultCode"));

        // sword is bought as a consumable, so its token is consumed once the purchase verifies.
        int consumable = IapHelper.purchaseConsumable("sword", null);
        runBuyFlow(activity, Activity.RESULT_OK, paidResult(purchaseData("sword", 0), sign(purchaseData("sword", 0))));
        assertEquals(0, answer(consumable).getInt("resultCode"));

        // Now the store owns gem, so getBuyIntent answers already owned and no buy flow starts.
        // The consumable purchase still consumes gem's token, while the earlier non-consumable gem
        // purchases consumed nothing.
        store.owned.put("gem", new String[]{purchaseData("gem", 0), sign(purchaseData("gem", 0))});
        int owned = IapHelper.purchaseConsumable("gem", null);
        assertEquals(IapResult.IAP_ITEM_ALREADY_OWNED, answer(owned).getInt("resultCode"));
        assertEquals(java.util.Arrays.asList("token-sword", "token-gem"), store.consumed);
    }

    @Test
    public void verificationNeedsASignatureThatMatchesTheApplicationKey() throws Exception {
        GameHost.start();
        // Before setTestKey, a null signature verifies.
        assertTrue(IapSecurity.verifyPurchase("gem", "data", null));

        setTestKey();
        assertTrue(IapSecurity.verifyPurchase("gem", "data", sign("data")));
        assertFalse(IapSecurity.verifyPurchase("gem", "data", sign("other")));
        assertFalse(IapSecurity.verifyPurchase("gem", "data", null));
        // With a key set, a null signature fails except for the sku android.test.purchased.
        assertTrue(IapSecurity.verifyPurchase("android.test.purchased", "data", null));
    }
}
