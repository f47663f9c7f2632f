package com.lorlelio.LtPaySdk2.CheckOut.GpPay.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells its listener that the Play Store announced changed purchases (its caller picks the action). */
public class IabBroadcastReceiver extends BroadcastReceiver {

    /**
     * Called from onReceive with no purchase details in hand.
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener turns every broadcast into a no-op.
        if (listener != null) {
            listener.receivedBroadcast();
        }
    }
}
