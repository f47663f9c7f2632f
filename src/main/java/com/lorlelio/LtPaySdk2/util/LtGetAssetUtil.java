/*
 * Shared helpers for the payment code: a network check, reading the config asset "joy_sdk.chg" as
 * text, and showing a warning dialog or a toast. The dialog and toast helpers cast the context to
 * Activity and post their work with runOnUiThread, so they can be called from any thread but need
 * an Activity. readFromAssets feeds LtChageDatas, which reports config problems through
 * showAlertDialog.
 */
package com.lorlelio.LtPaySdk2.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LtGetAssetUtil {
	
	private static LtGetAssetUtil instance = null;
	/**
	 * Reports true only when an active network exists and is connected; any exception, such as a
	 * missing system service, gives false.
	 */
	public static boolean IsHaveInternets(Context context){     
	    boolean connected = false;     
	    try {
	        ConnectivityManager connectManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
	        NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();  
	        if(networkInfo!= null && networkInfo.isConnected())
	        {   
	            connected = true;     
	        }
	    } catch (Exception e) {  
	    	connected = false;   
	    }
	    return connected;
	} 
	public static LtGetAssetUtil getInstance()
	{
		if(instance == null)
		{
			instance = new LtGetAssetUtil();
		}
		return instance;
	}
	
	private LtGetAssetUtil()
	{
		
	}
	
	/**
	 *	获取字符串 
	 */
	private String readText(InputStream is) throws Exception { 
		InputStreamReader reader = new InputStreamReader(is,"UTF-8");    
		BufferedReader bufferedReader = new BufferedReader(reader); 
		StringBuffer buffer = new StringBuffer("");  
		String str;  
		// readLine drops line terminators, so lines are joined with no separator; "a\nb" becomes
		// "ab".
		while((str=bufferedReader.readLine())!=null){    
			buffer.append(str);  
		}  
		return buffer.toString();  
	}
	
	/**
	 * 读取asset配置文件
	 */
	public String readFromAssets(Context context) 
	{	  
		String readResult = null;
		try {   
			// On any error the result is null, not an empty string.
			InputStream is = context.getAssets().open("joy_sdk.chg"); 
			readResult = readText(is);  
			is.close();
		 } catch (Exception e) { 
			 Log.d("readFromAssets",e.toString());   
		 } 
		return readResult; 
	}
	
	private AlertDialog dialog;
	public void showAlertDialog(final Context context,final String errorMsg)
	{
		((Activity)context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
               AlertDialog.Builder builder = new AlertDialog.Builder(context);
               builder.setTitle("警告");
               builder.setMessage(errorMsg);
               builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                	  // Dismisses the dialog whose button was pressed, not the one in the shared field.
                	  dialog.dismiss();
                  }
               });
               // Each call replaces the shared field, so it holds only the most recent dialog.
               dialog = builder.create();
               dialog.show();
            }
         });
	}
	
	public void showToast(final Context context,final String errorMsg)
	{
		((Activity)context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
            	Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
            }
         });
	}
}
