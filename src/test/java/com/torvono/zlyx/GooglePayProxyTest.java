package com.torvono.zlyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePayProxyTest {

    /** The game's side: records what reaches it. */
    private final List<String[]> finishPay = new ArrayList<>();
    /**
     * Each entry holds the item, currency code, price as a boxed Float, and sku, so a whole event
     * can be compared with one List.of.
     */
    private final List<Object[]> finishPayEvent = new ArrayList<>();
    private final GooglePay2Unity game = new GooglePay2Unity() {
        @Override
        public void FinishPay(String originalJson, String signature, String orderId) {
            finishPay.add(new String[]{originalJson, signature, orderId});
        }

        @Override
        public void FinishPayEvent(String item, String currencyCode, float price, String sku) {
            finishPayEvent.add(new Object[]{item, currencyCode, price, sku});
        }
    };

    private Activity activity;
    private GooglePayProxy proxy;
    private BillingClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        proxy = new GooglePayProxy(activity, game);
        // Tests script the client that the proxy built, so they depend on mBillingClient being
        // reachable from this package.
        client = proxy.mBillingClient;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Purchase> owned(String type) {
        return client.queryPurchases(type).getPurchasesList();
    }

    @Test
    public void connectsAndReconnectsAfterADrop() {
        // Runs the connection the proxy started when it was built; no recharge call is needed for
        // the client to become ready.
        idle();
        assertTrue(client.isReady());
        assertTrue(ShadowLog.getLogsForTag(proxy.TAG).stream().anyMatch(l -> l.msg.equals("onBillingSetupFinished==ok")));

        client.dropConnection();
        assertFalse(client.isReady());
        assertEquals(activity.getString(R.string.google_connect_error), ShadowToast.getTextOfLatestToast());

        proxy.recharge("gem_pack", "u1", "o1", true);
        idle();
        assertTrue(client.isReady());
    }

    @Test
    public void rechargeBeforeReadyOnlyConnects() {
        // A recharge made before setup finishes is expected only to connect: no toast is shown and
        // nothing is reported to the game.
        proxy.recharge("gem_pack", "u1", "o1", true);
        idle();
        assertTrue(client.isReady());
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(finishPay.isEmpty());
    }

    @Test
    public void buyingAnInAppItemReportsAndConsumesIt() throws Exception {
        idle();
        client.payNextFlow();
        proxy.recharge("gem_pack", "user-7", "order-42", true);
        idle();

        assertEquals(1, finishPay.size());
        String[] pay = finishPay.get(0);
        JSONObject json = new JSONObject(pay[0]);
        assertEquals("gem_pack", json.getString("productId"));
        assertEquals("user-7", json.getString("obfuscatedAccountId"));
        assertEquals("order-42", json.getString("obfuscatedProfileId"));
        assertFalse(pay[1].isEmpty());
        // The third argument is Google's order id read from the purchase JSON, not the game's
        // order id.
        assertEquals(json.getString("orderId"), pay[2]);
        // 1,990,000 micros keep their fraction.
        assertEquals(List.of("Gem pack", "USD", 1.99f, "gem_pack"), List.of(finishPayEvent.get(0)));
        // Consumed although no subscription was ever queried, so it can be bought again.
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void buyingASubscriptionKeepsItAndReportsItAgain() {
        idle();
        client.payNextFlow();
        // With the flag false, the purchase ends up owned under SUBS, as the last check shows.
        proxy.recharge("vip_month", "u1", "o1", false);
        idle();

        // Once from the purchase, once from the subscriptions queried after it.
        assertEquals(2, finishPay.size());
        assertTrue(finishPay.get(0)[0].contains("vip_month"));
        // Subscriptions raise no FinishPayEvent.
        assertTrue(finishPayEvent.isEmpty());
        // The subscription is not consumed, so it stays owned.
        assertEquals(1, owned(BillingClient.SkuType.SUBS).size());
    }

    @Test
    public void aCanceledPurchaseShowsItsToast() {
        idle();
        // Without payNextFlow the flow is canceled, and the proxy is expected to show the
        // user_canceled text.
        proxy.recharge("gem_pack", "u1", "o1", true);
        idle();
        assertEquals(activity.getString(R.string.user_canceled), ShadowToast.getTextOfLatestToast());
        assertTrue(finishPay.isEmpty());
    }

    @Test
    public void restoreReportsPurchasedItemsAndSkipsPendingOnes() {
        idle();
        client.own("gem_pack", Purchase.PurchaseState.PURCHASED);
        client.own("coin_chest", Purchase.PurchaseState.PENDING);
        client.own("vip_month", Purchase.PurchaseState.PURCHASED);

        proxy.onReQueryPurchaess();
        idle();

        // Only the two PURCHASED items are reported. The in-app item comes first and the
        // subscription second, so this order is part of what is checked.
        assertEquals(2, finishPay.size());
        assertTrue(finishPay.get(0)[0].contains("gem_pack"));
        assertTrue(finishPay.get(1)[0].contains("vip_month"));
        List<Purchase> inApp = owned(BillingClient.SkuType.INAPP);
        // gem_pack was consumed after it was reported, while the pending coin_chest was left
        // alone.
        assertEquals(1, inApp.size());
        assertEquals("coin_chest", inApp.get(0).getSku());
        assertEquals(1, owned(BillingClient.SkuType.SUBS).size());
    }

    @Test
    public void eventNamesAreTheirFieldNames() throws Exception {
        // getFields returns only public fields, and get(null) requires each of them to be static;
        // each one must hold a string equal to its own name.
        for (Field field : SDKEvent.class.getFields()) {
            assertEquals(field.getName(), field.get(null));
        }
    }
}
