/*
 * Sends analytics events as HTTP requests through NetClient. Every report method follows the same
 * steps: fillParams rebuilds the one shared eventParams map from VideoAdLoader's request params
 * plus entr_type "2", the method adds type and its identifiers, and send issues the request to the
 * video, app or play-action report URL. Because the same map is reused, each report replaces the
 * previous event's contents.
 */
package com.evtatro.android_independent_video_sdk.data;

import android.content.Context;

import com.dvx.net.NetClient;
import com.dvx.net.request.HttpRequest;
import com.evtatro.android_independent_video_sdk.data.api.ApiUrls;
import com.evtatro.android_independent_video_sdk.data.api.DataRequester;
import com.evtatro.android_independent_video_sdk.util.LogConfigurator;

import java.util.HashMap;
import java.util.Map;

/**
 * Desc: 所有数据上报在此处
 * 单例
 */
public class ReportManager {

    /**
     * Created eagerly when the class loads, so getInstance never constructs anything.
     */
    private static ReportManager instance = new ReportManager();
    private static Context appContext;
    private ReportManager() {
    }

    public static ReportManager getInstance(Context context) {
        // Each call replaces the stored context, so fillParams looks up VideoAdLoader with
        // whichever context was passed last.
        appContext = context;

        return instance;
    }

    // 基础参数
    private Map<String, String> baseParams;
    // 事件参数
    private Map<String, String> eventParams;
    private DataRequester reporter = new DataRequester();


    /**
     * 生成基参
     */
    private void fillParams() {
        // User params are copied after base params and entr_type last, so on a shared key the user
        // value wins and entr_type is always "2"; e.g. base uid=a and user uid=b send uid=b.
        Map<String, String> userParams =
                VideoAdLoader.getInstance(appContext).getRequestParams().getUserParams();
        baseParams = VideoAdLoader.getInstance(appContext).getRequestParams().getBaseParams();
        if (userParams == null) {
            // A null map from the loader is treated as empty rather than failing in putAll.
            userParams = new HashMap<>();
        }
        if (baseParams == null) {
            baseParams = new HashMap<>();
        }
        if (eventParams == null) {
            eventParams = new HashMap<>();
        } else {
            // Clearing the same map instead of keeping old entries stops keys from one event, such
            // as phase, total or rid, from leaking into the next one.
            eventParams.clear();
        }
        eventParams.putAll(baseParams);
        eventParams.putAll(userParams);
        eventParams.put("entr_type", "2");
    }

    /**
     * Like every report, this depends on fillParams running first so the base and user params are
     * present and stale keys are gone.
     */
    public void reportVideoEntrance(String id, String tr) {
        LogConfigurator.e("report_video_entry" + id + ":" + ApiUrls.VIDEO_REPORT);
        fillParams();
        eventParams.put("type", "video_entrance");
        eventParams.put("id", id);
        eventParams.put("tr", tr);
        send(ApiUrls.VIDEO_REPORT, eventParams);
    }

    public void reportVideoImpression(String id, String tr, String phase, double total) {
        LogConfigurator.e("report_video_imp" + id + ":" + phase + ":" + ApiUrls.VIDEO_REPORT);
        fillParams();
        eventParams.put("type", "video_imp");
        eventParams.put("phase", phase);
        eventParams.put("tr", tr);
        // total is sent as Java's double text, so 12 becomes "12.0".
        eventParams.put("total", String.valueOf(total));
        eventParams.put("id", id);
        send(ApiUrls.VIDEO_REPORT, eventParams);
    }

    public void send(String url, Map<String, String> params) {
        if (reporter == null) {
            reporter = new DataRequester();
        }
        // Builds an HttpRequest for the given URL with these params and runs it through
        // NetClient's shared instance.
        HttpRequest request = ((HttpRequest) new HttpRequest().url(url)).params(params);
        NetClient.getInstance().execute(request);
    }

    public void reportVideoPause(String id, String tr) {
        LogConfigurator.e("report_video_pause" + id + ":" + ApiUrls.VIDEO_REPORT);
        fillParams();
        eventParams.put("type", "video_pause");
        eventParams.put("id", id);
        eventParams.put("tr", tr);
        send(ApiUrls.VIDEO_REPORT, eventParams);
    }

    public void reportVideoResume(String id, String tr) {
        LogConfigurator.e("report_video_resume" + id + ":" + ApiUrls.VIDEO_REPORT);
        fillParams();
        eventParams.put("type", "video_resume");
        eventParams.put("id", id);
        eventParams.put("tr", tr);
        send(ApiUrls.VIDEO_REPORT, eventParams);
    }

    public void reportVideoStop(String id, String tr) {
        LogConfigurator.e("report_video_stop" + id + ":" + ApiUrls.VIDEO_REPORT);
        fillParams();
        eventParams.put("type", "video_stop");
        eventParams.put("id", id);
        eventParams.put("tr", tr);
        send(ApiUrls.VIDEO_REPORT, eventParams);
    }

    public void reportDetailDownload(String id, String tr) {
        // Detail-page events go to the app report URL, not the video one.
        LogConfigurator.e("report_detail_download" + id + ":" + ApiUrls.APP_REPORT);
        fillParams();
        eventParams.put("type", "detail_download");
        eventParams.put("id", id);
        eventParams.put("tr", tr);
        send(ApiUrls.APP_REPORT, eventParams);
    }

    public void reportDetailJump(String id, String tr) {
        LogConfigurator.e("report_detail_jump" + id + ":" + ApiUrls.APP_REPORT);
        fillParams();
        eventParams.put("type", "detail_jump");
        eventParams.put("id", id);
        eventParams.put("tr", tr);
        send(ApiUrls.APP_REPORT, eventParams);
    }

    /**
     * 视频播放CTA点击
     */
    public void reportVideoPlayAct(String id, String tr) {
        // The only event sent to the play-action URL.
        LogConfigurator.e("report_video_play_act" + id + ":" + ApiUrls.PLAY_ACT_REPORT);
        fillParams();
        eventParams.put("type", "video_play_act");
        eventParams.put("id", id);
        eventParams.put("tr", tr);
        send(ApiUrls.PLAY_ACT_REPORT, eventParams);

    }

    //******************************事件上报*************************************

    /**
     * 视频重播
     */

    public void reportVideoReplay(String id, String tr) {
        LogConfigurator.e("report_video_replay" + id + ":" + ApiUrls.VIDEO_REPORT);

        fillParams();
        eventParams.put("type", "video_replay");
        eventParams.put("id", id);
        eventParams.put("tr", tr);

        send(ApiUrls.VIDEO_REPORT, eventParams);
    }

    /**
     * 资源下载起始
     */
    public void reportResDownloadStart(String rid, String tr) {
        // Resource download events key their identifier as rid instead of id, and go to the video
        // report URL.
        LogConfigurator.e("report_res_download_start" + rid + ":" + ApiUrls.VIDEO_REPORT);
        fillParams();
        eventParams.put("type", "res_download_start");
        eventParams.put("rid", rid);
        eventParams.put("tr", tr);
        send(ApiUrls.VIDEO_REPORT, eventParams);
    }

    /**
     * 资源下载成功上报
     */
    public void reportResDownloadSuccess(String rid, String tr) {
        LogConfigurator.e("report_res_download_success" + rid + ":" + ApiUrls.VIDEO_REPORT);
        fillParams();
        eventParams.put("type", "res_download_success");
        eventParams.put("rid", rid);
        eventParams.put("tr", tr);
        send(ApiUrls.VIDEO_REPORT, eventParams);
    }

    /**
     * 资源下载失败上报
     */
    public void reportResDownloadFailed(String rid, String tr) {
        LogConfigurator.e("report_res_download_failed" + rid + ":" + ApiUrls.VIDEO_REPORT);
        fillParams();
        eventParams.put("type", "res_download_failed");
        eventParams.put("rid", rid);
        eventParams.put("tr", tr);
        send(ApiUrls.VIDEO_REPORT, eventParams);
    }

    /**
     * 下载完成
     */
    public void reportAppDownloadSuccess(String id, String tr) {
        // App lifecycle events go to the app report URL.
        LogConfigurator.e("report_app_downloadSuccess" + id + ":" + ApiUrls.APP_REPORT);

        fillParams();
        eventParams.put("type", "app_download_success");
        eventParams.put("tr", tr);
        eventParams.put("id", id);
        send(ApiUrls.APP_REPORT, eventParams);
    }

    /**
     * 应用启动
     */
    public void reportAppOpen(String id, String tr) {
        LogConfigurator.e("report_app_open" + id + ":" + ApiUrls.APP_REPORT);
        fillParams();
        eventParams.put("type", "app_open");
        eventParams.put("tr", tr);
        eventParams.put("id", id);
        send(ApiUrls.APP_REPORT, eventParams);
    }

    /**
     * 应用安装
     */
    public void reportAppInstall(String id, String tr) {
        LogConfigurator.e("report_app_installed" + id + ":" + ApiUrls.APP_REPORT);
        fillParams();
        eventParams.put("type", "app_install");
        eventParams.put("tr", tr);
        eventParams.put("id", id);
        send(ApiUrls.APP_REPORT, eventParams);
    }

    /**
     * 应用下载失败
     */
    public void reportAppDownloadFail(String id, String tr) {
        LogConfigurator.e("report_app_downloadFail" + id + ":" + ApiUrls.APP_REPORT);

        fillParams();
        eventParams.put("type", "app_download_fail");
        eventParams.put("tr", tr);
        eventParams.put("id", id);
        send(ApiUrls.APP_REPORT, eventParams);
    }
}
