/*
 * STAND-IN for the in-app billing service, which is not rebuilt here. It answers as a store that
 * has sold nothing: setup succeeds, a purchase fails, the inventory owns nothing. Only a test's
 * own call to markBought() makes the store sell a product. Every callback arrives on the main
 * thread, as a real store's does.
 */
package com.zenteren.timeorg.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public static class IabAsyncInProgressException extends Exception
    {
        public IabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    /** The store's own record of what it sold, kept on the device like a store app's. */
    private static final String STORE = "billing-stand-in";

    /** For tests only: the store sells sku from now on and lists it as owned. */
    public static void markBought(Context context, String sku)
    {
        context.getSharedPreferences(STORE, 0).edit().putBoolean(sku, true).commit();
    }

    private final SharedPreferences mStore;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mAsyncInProgress = false;

    /**
     * base64PublicKey is ignored; the real helper keeps it to verify purchase signatures.
     */
    public IabHelper(Context ctx, String base64PublicKey)
    {
        mStore = ctx.getSharedPreferences(STORE, 0);
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // Setup always reports success without binding to the billing service, unlike the real
        // helper, which can report failure and throws IllegalStateException if set up twice.
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData)
            throws IabAsyncInProgressException
    {
        // Unlike the real helper, no IllegalStateException is thrown when setup has not finished.
        startAsync("launchPurchaseFlow");
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                mAsyncInProgress = false;
                if (mStore.getBoolean(sku, false))
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new Purchase(sku, extraData));
                else
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                            "Purchase not completed"), null);
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException
    {
        startAsync("queryInventory");
        mMainHandler.post(new Runnable()
        {
            public void run()
            {
                mAsyncInProgress = false;
                Inventory inv = new Inventory();
                for (String sku : mStore.getAll().keySet())
                    inv.addPurchase(new Purchase(sku, null));
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    /** No purchase here goes through an activity, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The real helper returns true for its own purchase request code.
        return false;
    }

    /** Nothing is bound to a service here, so there is nothing to release. */
    public void disposeWhenFinished()
    {
    }

    private void startAsync(String operation) throws IabAsyncInProgressException
    {
        if (mAsyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another is in progress.");
        mAsyncInProgress = true;
    }
}
