// Stands in for a store's in-app billing service (the premium upgrade). No store is reachable
// here, so it always answers unpaid; only a test's own call may record a purchase.
package com.valratro.billing;

import android.os.Handler;
import android.os.Looper;

public class BillingStandIn {

    /**
     * Told, on the main looper, how a purchase flow ended.
     */
    public interface PurchaseListener {
        void onPurchaseFinished(boolean purchased);
    }

    private static boolean purchased = false;

    public static boolean isPurchased() {
        return purchased;
    }

    /**
     * The store cannot be reached, so the flow ends "not purchased" (answered after the call).
     */
    public static void launchPurchase(final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(false);
            }
        });
    }

    /**
     * For tests only: records (or clears) a purchase.
     */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
