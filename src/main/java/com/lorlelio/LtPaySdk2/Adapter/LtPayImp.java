package com.lorlelio.LtPaySdk2.Adapter;

import android.app.Activity;

/**
 * A billing channel: LtPayBiz creates the one the config names, initialises it once and charges
 * through it.
 */
public abstract class LtPayImp {

    /** args: the charge point, the game's payStr and, last, whether the item is a subscription. */
    public abstract void Pay(Activity act, Object... args);

    public abstract boolean initPay(Activity act);
}
