/*
 * Reads and writes typed values in a single private SharedPreferences file named by PREFS_NAME.
 * put chooses the editor method from the value's runtime type and get chooses the getter from the
 * default's type, so a value must be read back with a default of the same type it was written
 * with. Every write finishes through ApplyCompat, which calls apply by reflection and falls back
 * to commit.
 */
package com.evtatro.android_independent_video_sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Desc: 存放和获取配置信息
 */
public class SharedPrefs {
    public static final String PREFS_NAME = "dvx_share_data";

    public static void clear(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        ApplyCompat.applyOrCommit(editor);
    }

    public static void remove(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        ApplyCompat.applyOrCommit(editor);
    }

    public static void put(Context context, String key, Object object) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, ((Boolean) object).booleanValue());
        } else if (object instanceof Float) {
            editor.putFloat(key, ((Float) object).floatValue());
        } else if (object instanceof Long) {
            editor.putLong(key, ((Long) object).longValue());
        } else {
            // Any other type is stored as its toString text, e.g. a Double 1.5 becomes the String
            // "1.5" and can only be read back with a String default; a null value throws
            // NullPointerException here.
            editor.putString(key, object.toString());
        }
        ApplyCompat.applyOrCommit(editor);
    }

    /**
     * A null default, or one of an unlisted type, returns null even when the key is stored;
     * reading a key with a default of a different type than it was written with makes
     * SharedPreferences throw ClassCastException.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else {
            return null;
        }
    }

    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getAll();
    }

    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.contains(key);
    }


    /**
     * 通过反射调用 apply，不可用时退回 commit
     */
    private static class ApplyCompat {

        /**
         * Resolved once when the class initialises; null when Editor has no apply method.
         */
        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                // fall through
            }
            return null;
        }

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            if (applyMethod != null) {
                try {
                    // apply updates memory at once and writes to disk in the background, while
                    // commit writes synchronously and returns a result that is ignored here.
                    applyMethod.invoke(editor);
                    return;
                } catch (IllegalArgumentException unused) {
                    // fall through
                } catch (IllegalAccessException unused) {
                    // fall through
                } catch (InvocationTargetException unused) {
                    // fall through
                }
            }
            // Reached when no apply method was found or invoking it threw, so the write still
            // happens.
            editor.commit();
        }
    }
}
