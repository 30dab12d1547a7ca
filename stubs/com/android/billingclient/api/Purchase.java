/*
 * Stand-in for Google Play Billing Library (com.android.billingclient:billing), which is not served
 * here. Only the members the app calls. It answers unpaid unless test code sets it paid.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String mProductId;
    final String mProductType;
    boolean mAcknowledged = false;

    Purchase(String productId, String productType) {
        mProductId = productId;
        mProductType = productType;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public List<String> getProducts() {
        return Collections.singletonList(mProductId);
    }

    public boolean isAcknowledged() {
        return mAcknowledged;
    }

    public String getPurchaseToken() {
        return "token." + mProductId;
    }
}
