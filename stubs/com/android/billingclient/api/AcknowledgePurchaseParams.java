/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which is not served
 * here. Only the members the app calls. It answers unpaid unless test code sets it paid.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String mPurchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        mPurchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mPurchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            mPurchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(mPurchaseToken);
        }
    }
}
