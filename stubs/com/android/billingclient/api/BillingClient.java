/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which is not served
 * here. Only the members the app calls. It answers unpaid unless test code sets it paid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once; returns product details for the ids asked; owns nothing; a purchase flow ends
 * without a purchase (USER_CANCELED). Only test code in this package may call {@link #setPaidForTest(boolean)}, after
 * which a purchase flow ends with the product bought and owned.
 */
public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build accepts a null listener, while the Play Billing Library's build throws
         * IllegalArgumentException when no purchases-updated listener was set.
         */
        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    private static boolean sPaid = false;
    private static final List<Purchase> sOwned = new ArrayList<>();

    /** For tests only: when paid, a purchase flow buys the product and it is owned afterwards. */
    static void setPaidForTest(boolean paid) {
        sPaid = paid;
        if (!paid)
            sOwned.clear();
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup always reports OK here and onBillingServiceDisconnected is never called, whereas the
     * library binds to the Play Store service and can report errors or a disconnect.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : sOwned) {
            if (purchase.mProductType.equals(params.mProductType))
                list.add(purchase);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener listener) {
        final List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.mProducts)
            list.add(new ProductDetails(product.mProductId, product.mProductType));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), list);
            }
        });
    }

    /**
     * No purchase screen is shown: unless test code set paid, the listener soon gets USER_CANCELED
     * with a null list, with no user input, unlike the library.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> purchases = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams p : params.mProductDetailsParamsList) {
            for (Purchase owned : sOwned) {
                if (owned.getProducts().contains(p.mProductDetails.mProductId))
                    return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
            purchases.add(new Purchase(p.mProductDetails.mProductId, p.mProductDetails.mProductType));
        }
        final boolean paid = sPaid;
        if (paid)
            sOwned.addAll(purchases);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null)
                    return;
                if (paid)
                    mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
                else
                    mListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        for (Purchase owned : sOwned) {
            if (owned.getPurchaseToken().equals(params.mPurchaseToken))
                owned.mAcknowledged = true;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
            }
        });
    }
}
