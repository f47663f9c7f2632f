/*
 * Builds every ad-server endpoint by appending its path to one base URL, so a change to BASE moves
 * all five endpoints together.
 */
package com.evtatro.android_independent_video_sdk.data.api;

/**
 * Endpoints of the video ad server.
 */
public class ApiUrls {
    private static final String BASE = "http://video-api.example/v1/";
    public static final String CONFIG = BASE + "config";
    public static final String AD = BASE + "ad";
    public static final String VIDEO_REPORT = BASE + "report/video";
    public static final String APP_REPORT = BASE + "report/app";
    public static final String PLAY_ACT_REPORT = BASE + "report/play_act";
}
