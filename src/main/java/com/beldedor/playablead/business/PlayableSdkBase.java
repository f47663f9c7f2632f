/*
 * Base for SDK entry classes, giving ad type codes, the SDK version, a minimum-OS check and access
 * to environment flags on the shared manager.
 */
package com.beldedor.playablead.business;

import android.os.Build;

import com.beldedor.playablead.business.log.Logger;

public abstract class PlayableSdkBase {
	public static final int REWARD_AD = 1;
	public static final int IL_AD = 2;
	public static final int RECOMMEND_RD = 3;
	public static final int RECOMMEND_IL = 4;
	
	protected String getVersion() {
		return SdkConfig.VERSION;
	}
	
	protected boolean isSupport() {
		// Supported from API level 16, which is Jelly Bean.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	protected void printUnSupportLog() {
		Logger.log("当前试玩SDK支持最低的OS版本为4.1!", true);
	}

	protected void setEnv(String env, boolean enable) {
		PlayableAdManager.getInstance().setEnv(env, enable);
	}
}
