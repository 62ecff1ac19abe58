// Stand-in for the anjlab in-app billing processor (a billing service, not rebuilt here): a
// product listing.
package com.anjlab.android.iab.v3;

public class SkuDetails {
    public final String currency;

    SkuDetails(String currency) {
        this.currency = currency;
    }
}
