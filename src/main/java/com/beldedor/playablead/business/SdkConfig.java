package com.beldedor.playablead.business;

import android.content.Context;

import java.io.File;

/**
 * The SDK's version and its folders, all under the app's files dir in "playable". The loaders'
 * resources ("res") and the recommended ads' games ("games") have separate roots, as have their
 * configs ("config" and "games_config"), so that neither cleanup deletes the other's files.
 * Every path is null for a null context.
 */
public final class SdkConfig {

    public static final String VERSION = "1.0.0";

    /**
     * Example: with dir "res" and name "a.zip", the result is <filesDir>/playable/res/a.zip. A
     * null name gives the folder itself.
     */
    private static String path(Context context, String dir, String name) {
        if (context == null) {
            return null;
        }
        String root = context.getFilesDir() + File.separator + "playable" + File.separator + dir;
        return name == null ? root : root + File.separator + name;
    }

    public static String getResourcePath(Context context) {
        return path(context, "res", null);
    }

    public static String getResourcePath(Context context, String name) {
        return path(context, "res", name);
    }

    public static String getGamePath(Context context) {
        return path(context, "games", null);
    }

    /**
     * Despite its name, this path is under "games", not "res".
     */
    public static String getResourceDir(Context context, String name) {
        return path(context, "games", name);
    }

    public static String getConfigPath(Context context) {
        return path(context, "games_config", null);
    }

    public static String getAdConfigPath(Context context, String name) {
        return path(context, "games_config", name);
    }

    /**
     * Same name as the one-argument getConfigPath, but this one is under "config", not
     * "games_config".
     */
    public static String getConfigPath(Context context, String name) {
        return path(context, "config", name);
    }
}
