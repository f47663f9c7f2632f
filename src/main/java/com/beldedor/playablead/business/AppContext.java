/*
 * Keeps one process-wide weak reference to the application context, so a static lookup never keeps
 * a context alive and returns null if it was never set or has been collected.
 */
package com.beldedor.playablead.business;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

public final class AppContext {

    private static WeakReference<Context> contextRef;

    public static Context getContext() {
        return contextRef != null && contextRef.get() != null ? contextRef.get() : null;
    }

    public static void setContext(Context context) {
        if (context instanceof Application) {
            contextRef = new WeakReference<Context>(context);
        } else {
            // A non-Application context is swapped for its application context before storing.
            contextRef = new WeakReference<Context>(context.getApplicationContext());
        }
    }
}
