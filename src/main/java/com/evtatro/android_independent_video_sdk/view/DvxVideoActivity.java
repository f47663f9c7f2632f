/*
 * Takes the ad that VideoAdLoader hands over, builds the layout in code and plays the ad's url,
 * reporting each step to ReportManager and to the host through VideoListenerDispatcher. The tick
 * runnable refreshes the countdown once a second, from prepare until completion, error or close,
 * each of which removes it. completed separates a finished play from an early stop: it decides
 * whether close reports a stop and whether askClose may prompt.
 */
package com.evtatro.android_independent_video_sdk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.evtatro.android_independent_video_sdk.custom_view.CircleProgressBar;
import com.evtatro.android_independent_video_sdk.data.ConfigFacade;
import com.evtatro.android_independent_video_sdk.data.ReportManager;
import com.evtatro.android_independent_video_sdk.data.VideoAdLoader;
import com.evtatro.android_independent_video_sdk.listener.VideoListenerDispatcher;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;
import com.evtatro.android_independent_video_sdk.util.DisplayUtil;

/**
 * Plays the loaded ad: the video, a countdown ring and a close button. A tap on the video opens
 * the ad's detail page. Closing before the end first shows the ad's prompt, unless
 * disableShowAlert turned that off.
 */
public class DvxVideoActivity extends Activity {
    /**
     * The tick is posted and removed through this handler, so each removeCallbacks call stops the
     * countdown.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoAdModel ad;
    private VideoView videoView;
    private CircleProgressBar countdown;
    /**
     * Set only in onPlayed; once true, closing sends no stop report and shows no prompt.
     */
    private boolean completed;
    /**
     * True only while onPause has paused the video, so onResume restarts and reports a resume only
     * after its own pause.
     */
    private boolean paused;

    /**
     * Example: with duration 15000 ms and position 4200 ms, progress is 420000 / 15000 = 28.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int duration = videoView.getDuration();
            int position = videoView.getCurrentPosition();
            // The duration stays 0 or below until it is known; skipping those ticks avoids a
            // division by zero.
            if (duration > 0) {
                countdown.setProgress(position * 100 / duration);
                // The remaining seconds are rounded up: (15000 - 4200 + 999) / 1000 = 11, so the
                // ring shows 1, not 0, for the last fraction of a second.
                countdown.setText(String.valueOf((duration - position + 999) / 1000));
            }
            // Reschedules itself, so the countdown only stops when removeCallbacks(tick) runs.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = VideoAdLoader.getInstance(this).takeAd();
        // Without an ad, the host is told of a play error and the activity ends before any view or
        // listener exists.
        if (ad == null) {
            VideoListenerDispatcher.getInstance().notifyPlayError("no video ad loaded");
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        countdown = new CircleProgressBar(this);
        // The countdown ring and the close button share one 36 dp square size, at opposite top
        // corners.
        int size = DisplayUtil.dp2px(this, 36);
        root.addView(countdown, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
        TextView close = new TextView(this);
        close.setText("\u2715");
        close.setTextColor(Color.WHITE);
        close.setTextSize(20);
        root.addView(close, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT));
        setContentView(root);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askClose();
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The countdown text is set from here on, after layout (see CircleProgressBar.setText).
                handler.post(tick);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlayed();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the completion listener is not
                // called and no completion is reported.
                handler.removeCallbacks(tick);
                VideoListenerDispatcher.getInstance().notifyPlayError("video error " + what + "/" + extra);
                finish();
                return true;
            }
        });
        VideoListenerDispatcher.getInstance().notifyWillPresent();
        ReportManager.getInstance(this).reportVideoEntrance(ad.adItemId, ad.trackingToken);
        // VideoView starts playback once the URI is prepared, and the prepared listener then
        // starts the countdown.
        videoView.setVideoURI(Uri.parse(ad.url));
        videoView.start();
    }

    private void onPlayed() {
        completed = true;
        handler.removeCallbacks(tick);
        countdown.setProgress(100);
        ReportManager.getInstance(this).reportVideoImpression(ad.adItemId, ad.trackingToken, "complete",
                videoView.getDuration() / 1000.0);
        VideoListenerDispatcher.getInstance().notifyCompletePlay();
        // With autoClose set, the ad closes without a prompt; completed is already true, so no
        // stop is reported.
        if (ad.autoClose) close();
    }

    private void openDetail() {
        // Each tap is reported as a play action; a detail jump is reported only when a detail page
        // exists and its view intent was started.
        ReportManager.getInstance(this).reportVideoPlayAct(ad.adItemId, ad.trackingToken);
        if (!TextUtils.isEmpty(ad.detail)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.detail)));
            ReportManager.getInstance(this).reportDetailJump(ad.adItemId, ad.trackingToken);
        }
    }

    /**
     * Before completion, while the show-alert flag (isAlertEnabled, set by disableShowAlert) is on
     * and the ad has a prompt, pauses the video and shows the prompt with a choice to go on or close.
     */
    private void askClose() {
        if (completed || !ConfigFacade.getInstance(this).isAlertEnabled() || TextUtils.isEmpty(ad.prompt)) {
            close();
            return;
        }
        videoView.pause();
        // The dialog can't be cancelled, so the video stays paused until one of the two buttons is
        // chosen.
        new AlertDialog.Builder(this).setMessage(ad.prompt).setCancelable(false)
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        videoView.start();
                    }
                })
                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                }).show();
    }

    private void close() {
        // The tick is removed first so it can't run against a finishing activity.
        handler.removeCallbacks(tick);
        if (!completed) {
            ReportManager.getInstance(this).reportVideoStop(ad.adItemId, ad.trackingToken);
        }
        // The host hears of the close on every path, after a finished or a stopped play.
        VideoListenerDispatcher.getInstance().notifyClosed();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same prompt logic as the close button instead of finishing at
        // once.
        askClose();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skipped after completion or while finishing, so a closing activity sends no pause report
        // after its stop report.
        if (ad != null && !completed && !isFinishing()) {
            paused = true;
            videoView.pause();
            ReportManager.getInstance(this).reportVideoPause(ad.adItemId, ad.trackingToken);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            paused = false;
            ReportManager.getInstance(this).reportVideoResume(ad.adItemId, ad.trackingToken);
            videoView.start();
        }
    }
}
