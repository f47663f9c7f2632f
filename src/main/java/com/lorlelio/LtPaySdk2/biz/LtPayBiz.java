/*
 * Routes charge requests to a payment implementation picked from the configured channel, and
 * reports results to Unity through a static callback. initCharge reads the channel from
 * LtChageDatas and builds and initialises the implementation. doCharge then forwards to that
 * implementation. If initCharge has not set one, or the forwarding call throws, doCharge instead
 * answers the caller's callback with result code 2.
 */
package com.lorlelio.LtPaySdk2.biz;

import android.app.Activity;
import android.util.Log;

import com.lorlelio.LtPaySdk2.Adapter.LtPayImp;
import com.lorlelio.LtPaySdk2.CheckOut.GpPay.LtPayGp;
import com.lorlelio.LtPaySdk2.LtPayCb;
import com.lorlelio.LtPaySdk2.LtPayJoy;
import com.lorlelio.LtPaySdk2.models.LtChageDatas;
import com.lorlelio.LtPaySdk2.util.LtGetAssetUtil;
import com.unity3d.player.UnityPlayer;

public class LtPayBiz {
	
	private static LtPayBiz instance = null;
	
	public static String HANDLE_NAME;		//unity的回传对象名
	
	public static LtPayCb unityCb = new LtPayCb()   //unity 自行定义回传
	{

		@Override
		public void LtPayResult(int resultCode, String[] arraysString) {
			Log.e("PaymentGpPay", " unity payresult");
			
			// Joins the code and the extra strings with commas; for example code 0 with
			// {"5","abc"} becomes "0,5,abc".
			String result = resultCode+"";
			if(arraysString!=null && arraysString.length>0)
			{
				for(int i=0;i<arraysString.length;i++)
				{
					result += ","+arraysString[i];
				}
			}
			
			Log.i("PaymentGpPay","result is " + result);
			
			//传送给unity
			if(HANDLE_NAME!=null && !HANDLE_NAME.equals(""))
			{
				UnityPlayer.UnitySendMessage(HANDLE_NAME, "handleResult", result);
				UnityPlayer.UnitySendMessage("JavaInterface", "handleResult", result);
			}
		}
	};
	
	private LtPayImp ltPayImp = null;
	
	private LtPayBiz()
	{
		
	}
	
	public static LtPayBiz getInstance()
	{
		// Created lazily on the first call; later calls return that same object.
		if(instance == null)
		{
			instance = new LtPayBiz();
		}
		return instance;
	}
	
	/**
	 * 开始充值
	 */
	public void doCharge(Activity activity, LtPayCb cb,int chargePoint,boolean whetherRepeat)
	{
		try
		{
			if(ltPayImp != null)
			{
				ltPayImp.Pay(activity, chargePoint,LtPayJoy.PayStr, whetherRepeat);
				return;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// 未初始化计费时回调结果码 2
		cb.LtPayResult(2, new String[]{String.valueOf(chargePoint),LtPayJoy.PayStr});
	}
	
	/**
	 * 初始化渠道
	 */
	public void initCharge(Activity activity)
	{
		String channel = null;
		Log.d("PaymentGpPay","游戏界面初始化计费");
		try
		{
			channel = LtChageDatas.getInstance(activity).getChannel();
			if(channel!=null && !"".equals(channel))
			{
				// Only "GP" creates an implementation, and ltPayImp is never cleared, so another
				// channel keeps whatever an earlier call built.
				if(channel.equals("GP"))
				{
					ltPayImp = new LtPayGp();
				}
				if(ltPayImp != null)
				{
					ltPayImp.initPay(activity);
				}
			}
			else
			{
				// A missing, empty or unreadable config all lead here, because getChannel is then
				// null.
				LtGetAssetUtil.getInstance().showAlertDialog(activity,"请确认配置文件Channel值");
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
