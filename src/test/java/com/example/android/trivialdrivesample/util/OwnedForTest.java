package com.example.android.trivialdrivesample.util;

import java.util.List;

/** Test code: the purchases that the old billing helper stand-in reports as owned (its list is package-private). */
public class OwnedForTest {
    public static List<Purchase> purchases() {
        return IabHelper.sTestPurchases;
    }
}
