package com.evtatro.android_independent_video_sdk.storage;

import android.util.Pair;

/**
 * Outcome of PermissionHelper's request.
 */
public interface PermissionCallback {
    /**
     * Also called at once when nothing is missing, including below API 23.
     */
    void onAllPermissionGained();

    /** The request ended without a result, e.g. it was interrupted. */
    void onGainedFail();

    /** first: the denied permission, second: its short name. */
    void onRefuse(Pair<String, String> permissionInfo);

    /** A permission was denied and the system no longer asks for it. */
    void onRefuseForever();
}
