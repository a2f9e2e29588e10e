/*
 * Drives MainActivity.requestStore through every store command and checks the answer the activity
 * hands the engine, read from the calls ShadowNative records by name. Each test first calls start,
 * which can bind BillingStandInService as Play's billing service. The store helper clears the
 * recorded calls, sends one request, polls the main looper until an answer appears, and asserts
 * there was exactly one. Buying goes through buyScreen, which waits for a new intent-sender
 * request. The test then calls onActivityResult itself, because no activity answers the buy
 * screen.
 */
package jp.co.mellenex.grimms;

import static jp.co.mellenex.grimms.MainActivity.Commands.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.BillingStandInService;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.ShadowNative;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    /**
     * Engine calls named by store command; the tests look each one up among the recorded calls by
     * this name.
     */
    private static final String BUY = "notifyStoreBuyProductResult";
    private static final String CONSUME = "notifyStoreConsumeProductResult";
    private static final String LIST = "notifyStoreCheckProductListResult";
    private static final String HISTORY = "notifyStoreCheckHistoryResult";

    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp()
    {
        ShadowNative.clear();
        // The billing service keeps products, purchases and its order count in static fields.
        // Without this reset, one test's addProduct or recordPurchase would still be there in the
        // next test.
        BillingStandInService.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * With billing false, nothing answers the bind, which is the case
     * withoutBillingServiceRequestsAreUnavailable checks. setup() runs the activity through
     * create, start and resume before any request is made.
     */
    private void start(boolean billing)
    {
        if (billing) {
            Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName("com.android.vending", BillingStandInService.class.getName()),
                    Robolectric.buildService(BillingStandInService.class).create().get().onBind(bind));
        }
        Intent intent = new Intent(app, MainActivity.class).putExtra("mountedMainPath", "/mnt/obb/main");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /**
     * Answers come back after binder calls and posted work, so this idles the main looper and
     * checks again, up to 1000 times with 10 ms sleeps (about ten seconds). A null value means
     * "not yet". Running out of tries fails the test with "no answer".
     */
    private static <T> T poll(Callable<T> found) throws Exception
    {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    // The engine's request, and the arguments of the one answer it gets.
    private Object[] store(MainActivity.Commands cmd, String payload, String answer) throws Exception
    {
        // Clearing first makes the count check below see only the answer to this request.
        ShadowNative.clear();
        activity.requestStore(cmd, payload);
        Object[] args = poll(() -> ShadowNative.last(answer) == null ? null : ShadowNative.last(answer).args);
        // Exactly one answer per request; a duplicate notify fails here.
        assertEquals(1, ShadowNative.calls(answer).size());
        return args;
    }

    /**
     * poll waits until the last request is a different object than before (compared with ==),
     * because the shadow keeps returning the previous request. With null, any request at all
     * counts.
     */
    private ShadowActivity.IntentSenderRequest buyScreen(ShadowActivity.IntentSenderRequest before) throws Exception
    {
        activity.requestStore(STORE_BUY_PRODUCT, "{\"item_id\":\"gem\",\"developer_payload\":\"pay-1\"}");
        return poll(() -> shadowOf(activity).getLastIntentSenderRequest() == before ? null : shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void buyCancelledThenCompleted() throws Exception
    {
        start(true);
        BillingStandInService.addProduct("gem", "Gems", "120 JPY");
        ShadowActivity.IntentSenderRequest screen = buyScreen(null);
        // 1001 is the request code the buy screen is started with, so results must be fed back
        // under 1001.
        assertEquals(1001, screen.requestCode);
        ShadowNative.clear();
        // A cancelled buy is answered with -1004 and empty data, signature and token.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertArrayEquals(new Object[] {-1004, "cancelled.", "", ""}, ShadowNative.last(BUY).args);

        // A second buy screen opens only because the cancel recorded no purchase; getBuyIntent
        // answers ITEM_ALREADY_OWNED once "gem" is owned.
        buyScreen(screen);
        Intent paid = BillingStandInService.recordPurchase("gem", "pay-1");
        ShadowNative.clear();
        activity.onActivityResult(1001, Activity.RESULT_OK, paid);
        Object[] args = ShadowNative.last(BUY).args;
        String data = paid.getStringExtra("INAPP_PURCHASE_DATA");
        assertEquals(0, args[0]);
        // args[1] is the purchase JSON encoded in Base64, and decoding it must give back the same
        // string. args[2] is the signature unchanged, and args[3] is the purchaseToken taken from
        // that JSON.
        assertEquals(data, new String(Base64.decode((String) args[1], Base64.DEFAULT)));
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), args[2]);
        assertEquals(new JSONObject(data).getString("purchaseToken"), args[3]);
    }

    @Test
    public void consumeRemovesOwnedItemAndUnknownTokenFails() throws Exception
    {
        start(true);
        // recordPurchase makes "gem" owned without any buy screen, and its token is what consume
        // must send.
        String token = new JSONObject(BillingStandInService.recordPurchase("gem", "p")
                .getStringExtra("INAPP_PURCHASE_DATA")).getString("purchaseToken");
        String request = "{\"purchase_token\":\"" + token + "\"}";
        assertArrayEquals(new Object[] {0, "consume product finished"}, store(STORE_CONSUME_PRODUCT, request, CONSUME));
        assertArrayEquals(new Object[] {0, "[]"}, store(STORE_CHECK_HISTORY, null, HISTORY));
        // The first consume removed the token, so history is empty and consuming it again gets
        // ITEM_NOT_OWNED (8) passed through as the code.
        assertEquals(8, store(STORE_CONSUME_PRODUCT, request, CONSUME)[0]);
    }

    @Test
    public void productListAnswersRequestedIds() throws Exception
    {
        start(true);
        BillingStandInService.addProduct("gem", "Gems", "120 JPY");
        BillingStandInService.addProduct("coin", "Coins", "240 JPY");
        // "none" was never added and "coin" was not asked for, so only "gem" comes back: the list
        // has length 1.
        Object[] args = store(SOTRE_CHECK_PRODUCT_LIST, "{\"item_id_list\":[\"gem\",\"none\"]}", LIST);
        assertEquals(0, args[0]);
        JSONArray list = new JSONArray((String) args[1]);
        assertEquals(1, list.length());
        assertEquals("gem", list.getJSONObject(0).getString("productId"));
        assertEquals("120 JPY", list.getJSONObject(0).getString("price"));
    }

    @Test
    public void historyIsEmptyUnpaidAndListsPurchase() throws Exception
    {
        start(true);
        assertArrayEquals(new Object[] {0, "[]"}, store(STORE_CHECK_HISTORY, null, HISTORY));

        Intent paid = BillingStandInService.recordPurchase("gem", "p");
        Object[] args = store(STORE_CHECK_HISTORY, null, HISTORY);
        assertEquals(0, args[0]);
        JSONArray items = new JSONArray((String) args[1]);
        assertEquals(1, items.length());
        JSONObject item = items.getJSONObject(0);
        String data = paid.getStringExtra("INAPP_PURCHASE_DATA");
        // Each history item carries purchase_data in Base64, data_signature and purchase_token,
        // mirroring the buy answer.
        assertEquals(data, new String(Base64.decode(item.getString("purchase_data"), Base64.DEFAULT)));
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), item.getString("data_signature"));
        assertEquals(new JSONObject(data).getString("purchaseToken"), item.getString("purchase_token"));
    }

    @Test
    public void badRequestsAreAnsweredWithErrors() throws Exception
    {
        start(true);
        // Unparseable JSON, or a buy missing item_id or developer_payload, answers -1002. Buy
        // answers carry four arguments, while list answers carry two.
        assertArrayEquals(new Object[] {-1002, "json error.", "", ""}, store(STORE_BUY_PRODUCT, "{", BUY));
        assertEquals(-1002, store(STORE_BUY_PRODUCT, "{\"developer_payload\":\"p\"}", BUY)[0]);
        assertEquals(-1002, store(STORE_BUY_PRODUCT, "{\"item_id\":\"gem\"}", BUY)[0]);
        assertEquals(-1002, store(STORE_CONSUME_PRODUCT, "{}", CONSUME)[0]);
        // A null payload and JSON without item_id_list both answer -1003, while "[" fails parsing
        // with -1002.
        assertArrayEquals(new Object[] {-1003, "request string is null."}, store(SOTRE_CHECK_PRODUCT_LIST, null, LIST));
        assertArrayEquals(new Object[] {-1003, "not find item_id_list from json."}, store(SOTRE_CHECK_PRODUCT_LIST, "{}", LIST));
        assertArrayEquals(new Object[] {-1002, "json error."}, store(SOTRE_CHECK_PRODUCT_LIST, "[", LIST));
    }

    @Test
    public void destroyCancelsShowingBuyScreenAndLaterRequestsGetManagerNull() throws Exception
    {
        start(true);
        BillingStandInService.addProduct("gem", "Gems", "120 JPY");
        buyScreen(null);
        ShadowNative.clear();
        // Destroying while the buy screen is open still answers the pending buy as cancelled.
        // After that, requests get -1001 "manager is null.".
        controller.pause().stop().destroy();
        assertArrayEquals(new Object[] {-1004, "cancelled.", "", ""}, ShadowNative.last(BUY).args);
        assertArrayEquals(new Object[] {-1001, "manager is null."}, store(SOTRE_CHECK_PRODUCT_LIST, "{}", LIST));
    }

    @Test
    public void withoutBillingServiceRequestsAreUnavailable() throws Exception
    {
        start(false);
        // With no billing service bound, history answers code 2 with "[]", and buy answers 2 with
        // three empty strings.
        assertArrayEquals(new Object[] {2, "[]"}, store(STORE_CHECK_HISTORY, null, HISTORY));
        assertArrayEquals(new Object[] {2, "", "", ""}, store(STORE_BUY_PRODUCT, "{\"item_id\":\"gem\",\"developer_payload\":\"p\"}", BUY));
    }
}
