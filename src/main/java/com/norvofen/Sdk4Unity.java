/*
 * Acts as a static bridge that Unity calls to drive ads, the exit flow and toasts on an Android
 * activity. Most entry points switch to the UI thread with runOnUiThread, parse the point string
 * supplied by Unity into an int, and pass it to the UpSdkManager bound to that activity.
 * setHandleName installs the shared callback that UpSdkManager's video listener uses to report a
 * reward back to a Unity object through UnitySendMessage. toast needs init to have run first,
 * because it reads mActivity, which only init sets.
 */
package com.norvofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Random;

public class Sdk4Unity {


    /**
     * Set only by showExitDialog, so closeApp does nothing until an exit dialog has been
     * requested.
     */
    private static Activity unityActivity;

    /**
     * Raised by setVip and never cleared here.
     */
    public static boolean isVip = false;

    /**
     * Posts to the main looper rather than running inline, so it can be called from any thread.
     * System.exit after finish ends the whole process.
     */
    public static void closeApp() {

        Handler mainThread = new Handler(Looper.getMainLooper());

        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if(unityActivity != null) {
                    unityActivity.finish();
                    System.exit(0);
                }
            }
        });
    }

    private static Activity mActivity = null;

    /**
     * Stores the activity that toast relies on and creates the banner, interstitial and video in
     * that order. A call with another activity gets a new manager bound to that activity.
     */
    public static void init(final Activity act){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            	try{
            	    Sdk4Unity.mActivity = act;

            	    Logger.initLog(act);
            	    UpSdkManager.getInstance(act).InitBanner();
            	    UpSdkManager.getInstance(act).InitAd();
                    UpSdkManager.getInstance(act).InitVideo();

            	}catch (Exception e){
            		Logger.printStackTrace(e);
            	}

            }
        });
    }

    /**
     * Only hides the banner container and keeps the ad, so a later showBanner makes the container
     * visible again.
     */
    public static void closeBannerAd(final Activity act){

        Logger.d("closeBannerAd");
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpSdkManager.getInstance(act).HideBanner();
            }
        });
    }

    /**
     * point must be a decimal integer string; a bad value is logged and nothing is shown. The
     * parsed value is passed on, but ShowBanner positions the banner with gravity code 0 whatever
     * it is.
     */
    public static void showBanner(final Activity act,final String point){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    int pos = Integer.parseInt(point);
                    UpSdkManager.getInstance(act).ShowBanner(pos);
                }catch(Exception e){
                    Logger.printStackTrace(e);
                }
            }
        });
    }

    /**
     * nextInt(100) gives 0 to 99, so values 60 to 99 show the ad, about 40 percent of calls. An
     * unparsable point is caught on the UI thread, so no ad is shown.
     */
    public static void showFullAd(final Activity act,final String point){

        try {
            Random rand = new Random();
            int result = rand.nextInt(100);

            // Interstitial is shown only part of the time
            if(result >= 60) {

                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This runs later on the UI thread, outside the surrounding try, so it
                        // catches a parse failure itself.
                        try{
                            int pos = Integer.parseInt(point);
                            UpSdkManager.getInstance(act).ShowAd(pos);
                        }catch(Exception e){
                            Logger.printStackTrace(e);
                        }
                    }
                });
            }
        }catch (Exception e){
            Logger.printStackTrace(e);
        }
    }

    /**
     * If the video is not loaded yet, ShowVideo skips it without a word, and no callback reaches
     * Unity.
     */
    public static void showVideo(final Activity act,final String point){
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    int pos = Integer.parseInt(point);
                    UpSdkManager.getInstance(act).ShowVideo(pos);
                }catch(Exception e){
                    Logger.printStackTrace(e);
                }
            }
        });
    }

    /**
     * Only logs the time string and returns an empty string, which linkTo discards.
     */
    private static String MoreGame(Activity activity, String time) {
        Logger.d("MoreGame() ---> " + time);
        return "";
    }

    public static void linkTo(Activity activity,  String time) {
        MoreGame(activity,time);
    }

    public  static AdResultCallback callback;
    public static String handleName = null;
    /**
     * Replaces any earlier callback. handleName is a static read each time the callback fires, so
     * a later call also changes where results go.
     */
    public static void setHandleName(final Activity act, final String name) {

        handleName = name;

        callback = new AdResultCallback() {
            @Override
            public void OnSuccess(int num) {

                // Only num 1, which UpSdkManager passes on a video reward, is forwarded to Unity,
                // as the string "1" sent to handleResult on the named object; every other outcome
                // is only logged.
                if(num == 1) {
                    UnityPlayer.UnitySendMessage(handleName, "handleResult","1");
                }

                Logger.d("success ---> " + num);
            }

            @Override
            public void OnFail(int num) {
                Logger.d("fail ---> " + num);
            }

            @Override
            public void OnNoData(int num) {
                Logger.d("nodata ---> " + num);
            }

            @Override
            public void OnPlaying(int num) {
                Logger.d("playing ---> " + num);

            }

            @Override
            public void OnCD(float pass, int num) {
                Logger.d("OnCD ---> " + num);
            }

            @Override
            public void OnVIPSkip(int num) {

            }

            @Override
            public void OnLimit(int num) {
                Logger.d("OnLimit ---> " + num);
            }
        };

    }

    public static void setVip() {
        isVip = true;
    }


    public static void showAd(Activity activity, String type){

    }


    /**
     * Stores the activity for closeApp and builds the dialog on the calling thread, but shows it
     * only on the UI thread.
     */
    public static void showExitDialog(final Activity activity, final String message){



        unityActivity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(message);
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try{
                    Random random = new Random();

                    // nextInt(1000) yields 0 to 999, so the UI thread sleeps 1000 to 1999 ms
                    // before closing. An interruption is printed, and the exit still goes ahead.
                    Thread.sleep(1000 + random.nextInt(1000));

                }catch (Exception e){
                    e.printStackTrace();
                }

                activity.finish();
                System.exit(0);
            }
        });

        // Cancel has an empty handler, so the button only dismisses the dialog.
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    /**
     * Precondition: init has run, since otherwise mActivity is null.
     */
    public static void toast(final String msg){
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity,msg,Toast.LENGTH_SHORT).show();
            }
        });

    }
}
