/*
 * Holds one video ad as public fields, filled by fromJson from a JSON string. Scalar keys are read
 * with the opt getters, so a missing key gives a default: an empty string, 0, false, or NaN from
 * optDouble. The three JSON arrays are copied element by element with toString. The three nested
 * tracking objects go through parseMap, which builds a map from each name to its URL array. Empty
 * input or any parse error gives null, and the reserved fields and several others are never set by
 * fromJson.
 */
package com.evtatro.android_independent_video_sdk.model;

import android.text.TextUtils;
import android.util.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdModel implements PropertyChangeListener, Serializable {

    public String adId;
    public String adItemId;
    public int categoryId;
    public double rewardPoints;
    public String prompt;
    public String[] frequencyCaps;
    public boolean autoClose;
    public double minImpression;
    public String detail;
    public String detailType;
    public String trackingToken;
    public double expireTime;
    public String[] clickTrackings;
    public String[] winNoticeUrls;
    public Map<String, String[]> impressionProgress;
    public Map<String, String[]> downloadTrackings;
    public Map<String, String[]> videoTrackings;

    public int openType;
    public int templateId;
    public String url;
    public String itunesId;
    public String reservedText;
    public String reservedValue;
    public int reservedInt2;
    public int reservedInt3;
    public String appName;
    public String packageName;
    public String reservedText2;
    public String reservedText3;
    public String reservedText4;
    public String reservedText5;
    public String reservedText6;
    public String reservedText7;
    public int reservedInt4;
    public String downloadTrackingsJson;


    /**
     * 将 key 对应的 JSON 对象解析为 名称 -> URL 数组 的映射，空数组会被跳过
     */
    public static Map<String, String[]> parseMap(JSONObject json, String key) throws JSONException {
        Map<String, String[]> map = null;
        // optString returns a nested object as its JSON text, which is parsed again below. A
        // missing key gives an empty string, and the method then returns null rather than an empty
        // map.
        String text = json.optString(key);
        if (!TextUtils.isEmpty(text)) {
            // If the value is not JSON object text, this throws JSONException; fromJson catches
            // it, so the whole model becomes null.
            JSONObject obj = new JSONObject(text);
            if (obj != null) {
                map = new HashMap<String, String[]>();
                for (Iterator it = obj.keys(); it.hasNext(); ) {
                    String action = (String) it.next();
                    JSONArray array = obj.optJSONArray(action);
                    // Entries that are not arrays, or that are empty, are skipped. For example,
                    // {"start":["a","b"],"end":[]} yields a map holding only start -> ["a","b"].
                    if (array != null && array.length() > 0) {
                        String urls[] = new String[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            // Non-string elements are stored as their text, so the number 5
                            // becomes "5".
                            urls[i] = array.get(i).toString();
                        }
                        map.put(action, urls);
                    }
                }
            }

        }
        return map;
    }

    public static VideoAdModel fromJson(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                VideoAdModel model = new VideoAdModel();
                model.adId = json.optString("adid");
                model.adItemId = json.optString("id");
                model.categoryId = json.optInt("cid");
                // optDouble returns NaN, not 0, when "point" is missing; the same holds for
                // imp_min and expire.
                model.rewardPoints = json.optDouble("point");
                model.trackingToken = json.optString("tr");
                model.autoClose = json.optBoolean("autoClose");
                model.prompt = json.optString("prompt");
                model.minImpression = json.optDouble("imp_min");
                model.detail = json.optString("detail");
                model.detailType = json.optString("detail_type");
                model.expireTime = json.optDouble("expire");
                model.openType = json.optInt("openType");
                model.templateId = json.optInt("templateId");
                model.url = json.optString("url");
                model.itunesId = json.optString("itunesId");
                model.appName = json.optString("app_name");
                model.packageName = json.optString("pkg_name");
                JSONArray clkArray = json.optJSONArray("clk_trackings");
                // A missing or empty array leaves the field null rather than a zero-length array;
                // the same holds for the next two arrays.
                if (clkArray != null && clkArray.length() > 0) {
                    model.clickTrackings = new String[clkArray.length()];
                    for (int i = 0; i < clkArray.length(); i++) {
                        model.clickTrackings[i] = clkArray.get(i).toString();
                    }
                }
                JSONArray winArray = json.optJSONArray("win_notice_urls");
                if (winArray != null && winArray.length() > 0) {
                    model.winNoticeUrls = new String[winArray.length()];
                    for (int i = 0; i < winArray.length(); i++) {
                        model.winNoticeUrls[i] = winArray.get(i).toString();
                    }
                }
                JSONArray freqArray = json.optJSONArray("freq");
                if (freqArray != null && freqArray.length() > 0) {
                    model.frequencyCaps = new String[freqArray.length()];
                    for (int i = 0; i < freqArray.length(); i++) {
                        model.frequencyCaps[i] = freqArray.get(i).toString();
                    }
                }
                model.impressionProgress = parseMap(json, "impProgress");
                model.downloadTrackings = parseMap(json, "download_trackings");
                // Keeps the raw JSON text of download_trackings next to the parsed map.
                model.downloadTrackingsJson = json.optString("download_trackings");
                model.videoTrackings = parseMap(json, "video_trackings");
                return model;

            } catch (Exception e) {
                Log.e("----->VideoAdModel", "parser:" + e.toString());
            }
        }
        // Callers get null both for empty input and for input that failed to parse.
        return null;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
    }
}
