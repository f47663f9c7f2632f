/*
 * Checks whether a package is installed by asking PackageManager for its info. A null or empty
 * name, or NameNotFoundException, answers false.
 */
package com.beldedor.playablead.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class PackageUtils {

    public static boolean isInstalled(String packageName, Context context) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
