/*
 * Exposes the config, publish id, user id and the alert and permission-check flags through one
 * shared instance that forwards every call to a single ConfigManager. getInstance builds that
 * instance with the context of the first call and ignores the contexts of later calls.
 * requestConfig logs and wraps the optional callback, so a null callback is allowed, and the id
 * setters drop empty strings before they reach the manager.
 */
package com.evtatro.android_independent_video_sdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.evtatro.android_independent_video_sdk.data.api.ApiUrls;
import com.evtatro.android_independent_video_sdk.model.ConfigInfo;
import com.evtatro.android_independent_video_sdk.util.LogConfigurator;

/**
 * Desc: 对外的config存取接口
 */
public class ConfigFacade {
    private static ConfigFacade instance;
    private ConfigManager configManager;

    private ConfigFacade(Context context) {
        configManager = new ConfigManager(context);
    }

    public static ConfigFacade getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigFacade(context);
        }
        return instance;
    }

    public String getPublishId() {
        return configManager.getPublishId();
    }

    public void requestConfig(final RequestCallback callback) {
        LogConfigurator.e("requestConfigData" + ApiUrls.CONFIG);
        // The manager answers at once from its cached config or after a network load; either way
        // the result is logged here and passed on to the caller's callback when one is given.
        configManager.requestConfig(new ConfigManager.ConfigCallback() {
            @Override
            public void onSuccess(ConfigInfo config) {
                LogConfigurator.e("@@@", "请求config成功");
                if (callback != null) {
                    callback.onSuccess(config);
                }
            }

            @Override
            public void onError(String msg) {
                LogConfigurator.e("@@@", msg);

                if (callback != null) {
                    callback.onError(msg);
                }
            }
        });
    }

    public void setPublishId(String publish_id) {
        // Empty or null ids are ignored, so the stored publish id cannot be cleared through this
        // facade.
        if (!TextUtils.isEmpty(publish_id)) {
            configManager.setPublishId(publish_id);
        }
    }

    public void setAlertEnabled(boolean alertEnabled) {
        configManager.setAlertEnabled(alertEnabled);
    }

    public String getUserId() {
        return configManager.getUserId();
    }

    public void setUserId(String user_id) {
        // Same rule as setPublishId; a non-empty id also makes the manager refresh the ad loader's
        // request params.
        if (!TextUtils.isEmpty(user_id)) {
            configManager.setUserId(user_id);
        }
    }

    public void setPermissionCheckEnabled(boolean permissionCheckEnabled){
        configManager.setPermissionCheckEnabled(permissionCheckEnabled);
    }

    public ConfigInfo getConfig() {
        return configManager.getConfig();
    }

    public boolean isAlertEnabled() {
        return configManager.isAlertEnabled();
    }

    public boolean isPermissionCheckEnabled(){
        return configManager.isPermissionCheckEnabled();
    }


    public interface RequestCallback {
        void onSuccess(ConfigInfo config);

        void onError(String msg);
    }
}
