package com.torvono.zlyx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays Unity's part, no test: under Robolectric, with the billing stand-in as Google Play, it
 * hands the proxy a game callback that prints what it gets, buys the sku given on the command
 * line and restores owned purchases.
 * Run: mvn -q test-compile exec:exec@example -Dexample.args="SKU USER_ID GAME_ORDER_ID IN_APP"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    public static void main(String[] args) {
        System.setProperty("example.args", String.join(" ", args));
        Result result = new JUnitCore().run(UnityExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private int toasts;

    @Test
    public void play() {
        String[] args = System.getProperty("example.args").split(" ");
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GooglePayProxy proxy = new GooglePayProxy(activity, new GooglePay2Unity() {
            @Override
            public void FinishPay(String originalJson, String signature, String orderId) {
                System.out.println("Unity FinishPay: " + originalJson + " | " + signature + " | " + orderId);
            }

            @Override
            public void FinishPayEvent(String item, String currencyCode, float price, String sku) {
                System.out.println("Unity " + SDKEvent.PayFinish + ": " + item + " | " + currencyCode + " | " + price + " | " + sku);
            }
        });
        run();
        proxy.recharge(args[0], args[1], args[2], Boolean.parseBoolean(args[3]));
        run();
        proxy.onReQueryPurchaess();
        run();
    }

    /** Runs what is posted to the main looper and prints the toasts it shows. */
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
