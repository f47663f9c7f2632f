/*
 * Serves as the single entry point for the video ad SDK. The four-argument init stores the
 * activity, starts SdkBootstrap and IndependentService, and saves the publish and user IDs in
 * ConfigFacade. It then either requests an ad at once or starts a PermissionHelper. That helper
 * reports back through the PermissionCallback methods here: full success issues the same ad
 * request, and refusals send errors to VideoListenerDispatcher. The host's permission results
 * reach the helper through onRequestPermissionsResult. The other init overloads all end in the
 * four-argument one, and presentIndependentVideo opens DvxVideoActivity to show the ad.
 */
package com.evtatro.android_independent_video_sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.dvx.ProtectPoint;
import com.evtatro.android_independent_video_sdk.core.SdkBootstrap;
import com.evtatro.android_independent_video_sdk.storage.PermissionCallback;
import com.evtatro.android_independent_video_sdk.storage.PermissionHelper;
import com.evtatro.android_independent_video_sdk.data.ConfigFacade;
import com.evtatro.android_independent_video_sdk.data.VideoAdLoader;
import com.evtatro.android_independent_video_sdk.util.LogConfigurator;
import com.evtatro.android_independent_video_sdk.util.SdkLog;
import com.evtatro.android_independent_video_sdk.listener.VideoListenerDispatcher;
import com.evtatro.android_independent_video_sdk.view.DvxVideoActivity;

public class IndependentVideoManager implements PermissionCallback {
    /**
     * Set by the four-argument init and read later by onAllPermissionGained, so the permission
     * flow requests the ad for the activity passed to the most recent init.
     */
    private Activity activity;
    private static IndependentVideoManager instance;
    /**
     * Created only by an init with permission checking enabled; otherwise it stays null, and
     * checkVideoAvailable and onRequestPermissionsResult then only log.
     */
    private PermissionHelper permissionHelper;

    private IndependentVideoManager() {
    }

    /**
     * Saves the permission-check choice in ConfigFacade. The short init overloads and
     * checkVideoAvailable read this flag back, so a choice made once carries over to later calls.
     */
    private void storePermissionCheck(final Activity activity, final boolean permissionCheckEnable) {
        ConfigFacade.getInstance(activity).setPermissionCheckEnabled(permissionCheckEnable);
    }

    /**
     * 检查视频广告是否可用
     *
     * @param context
     */
    public void checkVideoAvailable(final Activity context) {
        // With checking on, no ad is requested here; the request happens later in
        // onAllPermissionGained, and only if the helper exists and every permission is granted.
        if (ConfigFacade.getInstance(context).isPermissionCheckEnabled()) {
            SdkLog.log("checkVideoAvailable:");
            if (permissionHelper != null) {
                permissionHelper.requestPermissions();
            } else {
                SdkLog.log("checkVideoAvailable:" + "permissionhelper is null");
            }
        } else
            VideoAdLoader.getInstance(context).requestAd(context);
    }

    /**
     * 关闭广告展示的提示窗口
     *
     * @param context
     * @param showAlert 是否展示提示窗口
     */
    public void disableShowAlert(final Activity context, final boolean showAlert) {
        ConfigFacade.getInstance(context).setAlertEnabled(showAlert);
    }

    /**
     * 开启日志打印
     *
     * @param enable 设为true时打印日志
     */
    public void enableLog(final boolean enable) {
        // This is a static flag, so it affects SDK logging globally and not just this manager.
        SdkLog.enabled = enable;
    }

    /**
     * 退出SDK。
     *
     * @param context 当前上下文
     */
    public void exit(final Context context) {
        cn.domob.android.deviceinfolib.DeviceInfoManager.getInstance(context).stop();
    }

    /**
     * 初始化SDK
     *
     * @param context
     */
    public void init(final Activity context) {
        // Uses empty publish and user IDs. Whether permissions are checked depends on the flag
        // saved by an earlier storePermissionCheck.
        init(context, "", "", ConfigFacade.getInstance(context).isPermissionCheckEnabled());
    }

    public void init(final Activity context, final String publishId) {
        init(context, publishId, "", ConfigFacade.getInstance(context).isPermissionCheckEnabled());
    }

    /**
     * Every other init overload ends here; a second call repeats the whole start-up and overwrites
     * the stored activity and IDs.
     */
    public void init(final Activity context, final String publishID, final String userID, final boolean permissionCheckEnable) {
        this.activity = context;
        SdkBootstrap.attach(context);
        SdkBootstrap.initialize();
        SdkBootstrap.start();
        // Exceptions from constructing these objects are swallowed, so init continues whether or
        // not they succeed.
        try {
            new ProtectPoint();
            new cn.domob.ProtectPoint();
        } catch (Exception e) {

        }
        LogConfigurator.of(context)
                .setThreadInfo(false).setStackInfo(false).setTag("------>").setLevel('e').build();
        // Uses the activity field assigned just above, which is the same object as context.
        context.startService(new Intent(activity, IndependentService.class));
        ConfigFacade.getInstance(context).setPublishId(publishID);
        ConfigFacade.getInstance(context).setUserId(userID);
        SdkLog.log("init:" + permissionCheckEnable);
        // 需要权限检查时先申请权限，否则直接请求广告
        if (!permissionCheckEnable) {
            // Same two-step request as in onAllPermissionGained: prepare and request first, then a
            // second request with the argument 4.
            VideoAdLoader.getInstance(this.activity).prepare().requestAd(activity);
            VideoAdLoader.getInstance(this.activity).requestAd(activity, 4);
        } else {
            // Each init with checking on replaces any earlier helper, and this manager becomes its
            // callback.
            permissionHelper = new PermissionHelper(activity);
            permissionHelper.setCallback(this);
            permissionHelper.requestPermissions();
        }
    }

    /**
     * Stores the flag before initialising, so later short init calls and checkVideoAvailable
     * follow the same choice.
     */
    public void init(final Activity context, final String publishId, final boolean permissionCheckEnable) {
        storePermissionCheck(context, permissionCheckEnable);
        init(context, publishId, "", permissionCheckEnable);
    }

    public void init(final Activity context, final boolean permissionCheckEnable) {
        storePermissionCheck(context, permissionCheckEnable);
        init(context, "", "", permissionCheckEnable);
    }

    /**
     * Lazily creates the one shared manager; later calls return that same object, so state set by
     * init persists across callers.
     */
    public static IndependentVideoManager newInstance() {
        if (instance == null)
            synchronized (IndependentVideoManager.class) {
                if (instance == null) {
                    instance = new IndependentVideoManager();
                }
            }
        return instance;
    }

    public void addIndependentVideoListener(final IndependentVideoListener listener) {
        VideoListenerDispatcher.getInstance().addListener(listener);
    }

    @Override
    public void onAllPermissionGained() {
        SdkLog.log("PermissionGained:" + "success");
        VideoAdLoader.getInstance(activity).prepare().requestAd(activity);
        VideoAdLoader.getInstance(activity).requestAd(activity, 4);
    }

    @Override
    public void onGainedFail() {
        VideoListenerDispatcher.getInstance().notifyLoadError("权限授权失败,请前往设置中心开启权限！");
    }

    @Override
    public void onRefuse(Pair<String, String> permissionInfo) {
        // A null pair or a null permission name is ignored without notifying listeners.
        if (null != permissionInfo && permissionInfo.first != null) {
            Log.e("----->IVM", "Permission refused:" + permissionInfo.first);
            VideoListenerDispatcher.getInstance().notifyLoadError(permissionInfo.first + "权限授权失败");
        }
    }

    @Override
    public void onRefuseForever() {
        VideoListenerDispatcher.getInstance().notifyLoadError("权限授权失败,请前往设置中心开启权限");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper != null) {
            permissionHelper.handleResult(requestCode, permissions, grantResults);
        } else
            SdkLog.log("permissionhelper is null");
    }

    /**
     * The null check gives an explicit message instead of failing inside the Intent constructor.
     */
    public void presentIndependentVideo(final Activity activity) throws NullPointerException {
        if (activity == null) throw new NullPointerException("context is null");
        activity.startActivity(new Intent(activity, DvxVideoActivity.class));
    }

    public void removeIndependentVideoListener(final IndependentVideoListener listener) {
        VideoListenerDispatcher.getInstance().removeListener(listener);
    }

    /**
     * Only updates the stored value; it does not trigger a new ad request.
     */
    public void updatePublishID(final Activity activity, final String publishId) {
        ConfigFacade.getInstance(activity).setPublishId(publishId);
    }

    public void updateUserID(final Activity activity, final String userId) {
        ConfigFacade.getInstance(activity).setUserId(userId);
    }
}
