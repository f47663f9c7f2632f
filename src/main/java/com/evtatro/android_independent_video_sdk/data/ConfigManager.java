/*
 * Holds the config fetched from the network, plus the publish and user ids kept in KeyValueStore.
 * The constructor copies the PUBLISH_ID manifest meta-data into the store. requestConfig returns
 * the cached ConfigInfo when present and otherwise calls loadConfig, which caches a successful
 * result. Storing a user id also refreshes VideoAdLoader's request params.
 */
package com.evtatro.android_independent_video_sdk.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.evtatro.android_independent_video_sdk.data.api.DataRequester;
import com.evtatro.android_independent_video_sdk.data.api.ResponseCallback;
import com.evtatro.android_independent_video_sdk.data.store.KeyValueStore;
import com.evtatro.android_independent_video_sdk.model.ConfigInfo;
import com.evtatro.android_independent_video_sdk.util.LogConfigurator;
import com.evtatro.android_independent_video_sdk.util.SdkLog;

/**
 * Desc: 请求以及存储config
 */
public class ConfigManager {
    private DataRequester requester;
    /**
     * Null until the first successful load; a failed load leaves it null, so the next
     * requestConfig call fetches again.
     */
    private ConfigInfo config;
    private Context context;
    private boolean alertEnabled = true;
    private boolean permissionCheckEnabled = true;

    public ConfigManager(Context context) {

        this.context = context;
        requester = new DataRequester();
        // A failure while reading the package meta-data is only logged, and construction carries
        // on.
        try {
            ApplicationInfo appInfo =
                    context.getPackageManager().getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String publish_id = appInfo.metaData.getString("PUBLISH_ID");
                if (!TextUtils.isEmpty(publish_id)) {
                    // A non-empty manifest value overwrites any publish id stored earlier, each
                    // time a manager is built.
                    KeyValueStore.getInstance(context).put("publish_id", publish_id);
                } else {
                    SdkLog.error("publish_id is null");
                }
            }
        } catch (Exception e) {
            SdkLog.error("Config:" + e.toString());
        }
    }

    private void loadConfig(final ConfigCallback callback) {
        requester.requestConfig(context, new ResponseCallback<ConfigInfo>() {
            @Override
            public void onSuccess(ConfigInfo config) {
                ConfigManager.this.config = config;
                if (callback != null) {
                    callback.onSuccess(config);
                }
            }

            @Override
            public void onFailure(String msg, int errCode) {
                if (callback != null) {
                    callback.onError(msg);
                }
            }
        });
    }

    public String getPublishId() {
        return KeyValueStore.getInstance(context).get("publish_id");
    }

    public void requestConfig(ConfigCallback callback) {
        if (getConfig() != null) {
            LogConfigurator.e("@@@", "有config缓存");
            if (callback != null) {
                // The cached config is handed back synchronously, before requestConfig returns.
                callback.onSuccess(getConfig());
            }
        } else {
            loadConfig(callback);
        }
    }

    public void setPublishId(String publish_id) {
        KeyValueStore.getInstance(context).put("publish_id", publish_id);
    }

    public void setAlertEnabled(boolean alertEnabled) {
        this.alertEnabled = alertEnabled;
    }

    public String getUserId() {
        String user_id = KeyValueStore.getInstance(context).get("user_id");
        // Never returns null: a missing or empty stored id becomes an empty string.
        return TextUtils.isEmpty(user_id) ? "" : user_id;
    }

    public void setUserId(String user_id) {
        KeyValueStore.getInstance(context).put("user_id", user_id);
        VideoAdLoader.getInstance(context).getRequestParams().refresh();
    }

    public void setPermissionCheckEnabled(boolean permissionCheckEnabled) {
        this.permissionCheckEnabled = permissionCheckEnabled;
    }

    /**
     * alertEnabled and permissionCheckEnabled are held in memory only and reset to true with each new
     * instance.
     */
    public boolean isAlertEnabled() {
        return alertEnabled;
    }

    public boolean isPermissionCheckEnabled() {
        return permissionCheckEnabled;
    }

    public ConfigInfo getConfig() {
        return config;
    }

    public interface ConfigCallback {
        void onSuccess(ConfigInfo config);

        void onError(String msg);
    }
}
