/*
 * Stand-in for the in-app billing helper of Google's TrivialDrive sample (IabHelper), whose Play
 * billing service can't be had here. Written from its callers (ChtBookCaseActivity,
 * ChtBookWebDetailActivity) with only the members they call. It answers unpaid: setup succeeds,
 * the inventory holds no purchases (the details asked for carry a fixed price, NT$90.00) and a
 * purchase flow ends unpaid. Only test code in this package may make it answer paid, through sTestPurchases.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    /** Test hook: the purchases the store reports as owned. Empty (unpaid) unless a test fills it. */
    static final List<Purchase> sTestPurchases = new ArrayList<Purchase>();

    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAsyncInProgress = false;
    private boolean mDisposed = false;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed)
                    listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        final Inventory inv = new Inventory();
        if (querySkuDetails && moreItemSkus != null)
            for (String sku : moreItemSkus)
                inv.addSkuDetails(sku, new SkuDetails(sku, "NT$90.00"));
        for (Purchase p : sTestPurchases)
            inv.addPurchase(p);
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                if (!mDisposed)
                    listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, "inapp", null, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, final String sku, String itemType, List<String> oldSkus, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        Purchase bought = null;
        for (Purchase p : sTestPurchases)
            if (p.getSku().equals(sku))
                bought = p;
        final Purchase purchase = bought;
        mHandler.post(new Runnable() {
            public void run() {
                mAsyncInProgress = false;
                if (mDisposed)
                    return;
                if (purchase == null)
                    listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled."), null);
                else
                    listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), purchase);
            }
        });
    }

    /** The stand-in starts no purchase screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation is in progress.");
        mAsyncInProgress = true;
    }
}
