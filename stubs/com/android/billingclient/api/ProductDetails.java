/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which is not served
 * here. Only the members the app calls. It answers unpaid unless test code sets it paid.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** A product's details; prices are fixed: an issue NT$90, with explaining NT$150, a year NT$990. */
public class ProductDetails {
    final String mProductId;
    final String mProductType;

    ProductDetails(String productId, String productType) {
        mProductId = productId;
        mProductType = productType;
    }

    /**
     * Prices follow a fixed rule here: an id ending in _1 gives NT$150.00, any other in-app id
     * NT$90.00; the library returns the store's price.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        if (!BillingClient.ProductType.INAPP.equals(mProductType))
            return null;
        return new OneTimePurchaseOfferDetails(mProductId.endsWith("_1") ? "NT$150.00" : "NT$90.00");
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        if (!BillingClient.ProductType.SUBS.equals(mProductType))
            return null;
        // One offer, token "offer." plus the id, with a single NT$990.00 phase.
        return Collections.singletonList(new SubscriptionOfferDetails("offer." + mProductId, "NT$990.00"));
    }

    public static class OneTimePurchaseOfferDetails {
        private final String mFormattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            mFormattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }

    public static class SubscriptionOfferDetails {
        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(String offerToken, String formattedPrice) {
            mOfferToken = offerToken;
            mPricingPhases = new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice)));
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> mList;

        PricingPhases(List<PricingPhase> list) {
            mList = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mList;
        }
    }

    public static class PricingPhase {
        private final String mFormattedPrice;

        PricingPhase(String formattedPrice) {
            mFormattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }
}
