package com.norvofen;

/**
 * Ad results that UpSdkManager hands to the game; Sdk4Unity.setHandleName implements it.
 */
public interface AdResultCallback {

    void OnSuccess(int num);

    void OnFail(int num);

    void OnNoData(int num);

    void OnPlaying(int num);

    /**
     * Only this callback carries a second value, the float pass, ahead of num.
     */
    void OnCD(float pass, int num);

    void OnVIPSkip(int num);

    void OnLimit(int num);
}
