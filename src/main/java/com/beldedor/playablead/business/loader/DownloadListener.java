package com.beldedor.playablead.business.loader;

import com.beldedor.ads.tool.down.ResQuest;

/**
 * Hears how a resource download that PlayableAdManager runs ended (after unpacking).
 */
public interface DownloadListener {

    void onDownloadSuccess(ResQuest resQuest);

    /**
     * No reason for the failure is passed on.
     */
    void onDownloadFailed();
}
