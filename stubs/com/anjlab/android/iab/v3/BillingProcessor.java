// Stand-in for the anjlab in-app billing processor (a billing service, not rebuilt here). It
// initializes and answers product listings, but no purchase ever completes: each purchase ends
// in the billing error callback, so the app stays unpaid.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class BillingProcessor {
    /** Google Play's response code for "billing unavailable". */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    public interface ISkuDetailsResponseListener {
        void onSkuDetailsResponse(List<SkuDetails> products);

        void onSkuDetailsError(String error);
    }

    public interface IPurchasesResponseListener {
        void onPurchasesSuccess();

        void onPurchasesError();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Package-private so that a test-side processor can answer paid to the same screen. */
    final IBillingHandler handler;
    private boolean initialized;

    public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
        this.handler = handler;
        initialize();
    }

    public void initialize() {
        main.post(() -> {
            initialized = true;
            handler.onBillingInitialized();
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean purchase(Activity activity, String productId) {
        main.post(() -> handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                new IllegalStateException("Billing is not available on this device")));
        return false;
    }

    /** Lists the product in the currency of the device's country. */
    public void getPurchaseListingDetailsAsync(String productId, ISkuDetailsResponseListener listener) {
        List<SkuDetails> products = new ArrayList<>();
        Currency currency = Currency.getInstance(Locale.getDefault().getCountry().isEmpty() ? Locale.US : Locale.getDefault());
        products.add(new SkuDetails(currency.getCurrencyCode()));
        main.post(() -> listener.onSkuDetailsResponse(products));
    }

    /** Nothing was ever purchased, so there is nothing to consume. */
    public void consumePurchaseAsync(String productId, IPurchasesResponseListener listener) {
        main.post(listener::onPurchasesError);
    }

    public void release() {
        initialized = false;
    }
}
