/*
 * Stand-in for TrivialDrive's Purchase (see IabHelper): one owned product.
 */
package com.example.android.trivialdrivesample.util;

public class Purchase {
    private final String mSku;
    private final long mPurchaseTime;
    private final String mToken;

    /**
     * Takes fields directly; TrivialDrive's parses the purchase JSON and signature instead.
     */
    public Purchase(String sku, long purchaseTime, String token) {
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mToken = token;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getToken() {
        return mToken;
    }

    public String toString() {
        return "PurchaseInfo:" + mSku;
    }
}
