package com.lorlelio.LtPaySdk2;

/**
 * Receives the result of a charge: code 1 paid, code 2 failed; the strings are the charge point and
 * the game's payStr.
 */
public interface LtPayCb {
    /**
     * resultCode uses 1 and 2 here, unlike the 1 and 0 of LtLog.sendLog.
     */
    void LtPayResult(int resultCode, String[] arraysString);
}
