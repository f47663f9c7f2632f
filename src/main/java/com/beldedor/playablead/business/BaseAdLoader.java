package com.beldedor.playablead.business;

import java.util.Map;

/**
 * What an app calls on a loader of one ad placement, for one user id.
 */
public abstract class BaseAdLoader {

    public abstract void onLoadResult(String userId, int adType, boolean pendingNotify);

    public abstract void onAdClosed(String userId, int adType);

    public abstract void setCpApId(String userId, String cpApId);

    /**
     * Every query takes a user id, so one loader answers separately for each user.
     */
    public abstract boolean isReady(String userId);

    public abstract boolean isExpired(String userId);

    public abstract Map<String, Object> getExtras(String userId);

    public abstract void stop();
}
