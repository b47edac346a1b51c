/*
 * STAND-IN for the in-app billing service (see IabHelper): passes the store's "purchases
 * updated" broadcast on to its listener.
 */
package com.zenteren.timeorg.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver
{
    public interface IabBroadcastListener
    {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (mListener != null)
            mListener.receivedBroadcast();
    }
}
