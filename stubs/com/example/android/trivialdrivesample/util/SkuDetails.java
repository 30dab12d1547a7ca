/*
 * Stand-in for TrivialDrive's SkuDetails (see IabHelper): a product's title and price.
 */
package com.example.android.trivialdrivesample.util;

public class SkuDetails {
    private final String mTitle;
    private final String mPrice;

    public SkuDetails(String title, String price) {
        mTitle = title;
        mPrice = price;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPrice() {
        return mPrice;
    }
}
