package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Test side only: Google Play answering paid. It takes over the handler of the screen's own
 * (unpaid) processor; each purchase completes and is consumed.
 */
public class PaidBilling extends BillingProcessor {
    public final List<String> purchased = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public PaidBilling(Activity screen, BillingProcessor unpaid) {
        super(screen, null, null, unpaid.handler);
    }

    @Override
    public boolean purchase(Activity activity, String productId) {
        purchased.add(productId);
        main.post(() -> handler.onProductPurchased(productId, new TransactionDetails()));
        return true;
    }

    @Override
    public void consumePurchaseAsync(String productId, IPurchasesResponseListener listener) {
        main.post(listener::onPurchasesSuccess);
    }
}
