/*
 * TEMP skeleton for shelf (stand-in for the Play Billing library's ProductDetails); shelf's
 * version replaces it.
 */
package com.android.billingclient.api;

public class ProductDetails {
}
