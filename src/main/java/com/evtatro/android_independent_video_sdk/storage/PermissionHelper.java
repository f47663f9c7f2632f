/*
 * Checks the permissions in PERMISSIONS, asks only for those not yet granted and turns the
 * system's answer into one PermissionCallback call. setCallback must come before
 * requestPermissions, because both methods call the callback without a null check. The host
 * activity must pass its permission results on to handleResult.
 */
package com.evtatro.android_independent_video_sdk.storage;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the activity for the SDK's runtime permissions that are not granted yet. The activity's
 * results come back through handleResult.
 */
public class PermissionHelper {
    private static final int REQUEST_CODE = 0x5d1;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Activity activity;
    private PermissionCallback callback;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    public void requestPermissions() {
        List<String> missing = new ArrayList<String>();
        // Below API 23 permissions are granted at install, so nothing counts as missing and the
        // callback hears success at once.
        if (Build.VERSION.SDK_INT >= 23) {
            for (String p : PERMISSIONS) {
                if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            callback.onAllPermissionGained();
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code belong to the host activity and are ignored.
        if (requestCode != REQUEST_CODE) return;
        if (grantResults.length == 0) {
            callback.onGainedFail();
            return;
        }
        // Only the first denied permission is reported; once it is found, the loop returns.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                String p = permissions[i];
                if (activity.shouldShowRequestPermissionRationale(p)) {
                    // The short name is the text after the last dot, e.g.
                    // android.permission.READ_PHONE_STATE gives READ_PHONE_STATE.
                    callback.onRefuse(new Pair<String, String>(p, p.substring(p.lastIndexOf('.') + 1)));
                } else {
                    callback.onRefuseForever();
                }
                return;
            }
        }
        callback.onAllPermissionGained();
    }
}
