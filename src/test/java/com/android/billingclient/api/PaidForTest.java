package com.android.billingclient.api;

/** Test code: the one place that sets the billing stand-in paid (its switch is package-private). */
public class PaidForTest {
    public static void setPaid(boolean paid) {
        BillingClient.setPaidForTest(paid);
    }
}
