/*
 * Screen that trims one video. It reads the video path and a maximum duration from the launching
 * intent and hands both to an HgLVideoTrimmer view, then reacts to that view's callbacks. A trim
 * start shows a progress dialog the user cannot cancel. A result posts a sticky reload event and
 * returns to MainActivity, cancel tears down the trimmer first, and an error only shows a toast
 * and keeps the screen open.
 */
package com.video.recorder.screenrecorder.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.video.recorder.screenrecorder.Floatingview.videoTrimmer.HgLVideoTrimmer;
import com.video.recorder.screenrecorder.Floatingview.videoTrimmer.interfaces.OnHgLVideoListener;
import com.video.recorder.screenrecorder.Floatingview.videoTrimmer.interfaces.OnTrimVideoListener;
import com.video.recorder.screenrecorder.Model.EventReloadFileEdit;
import com.video.recorder.screenrecorder.R;

import org.greenrobot.eventbus.EventBus;

public class VideoTrimActivity extends BaseActivity implements OnTrimVideoListener, OnHgLVideoListener {
    private ProgressDialog mProgressDialog;
    private HgLVideoTrimmer mVideoTrimmer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);
        Intent intent = getIntent();
        String videoPath = "";
        // Used when there is no intent; when the intent lacks "info", getIntExtra returns the same
        // 10.
        int maxDuration = 10;
        if (intent != null)
        {
            videoPath = intent.getStringExtra("video");
            maxDuration = intent.getIntExtra("info", 10);
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.trimming_progress));

        mVideoTrimmer = findViewById(R.id.timeLine);

        // The trimmer is set up only if the layout contains it.
        if (null != mVideoTrimmer) {
            mVideoTrimmer.setMaxDuration(maxDuration);
            mVideoTrimmer.setOnTrimVideoListener(this);
            mVideoTrimmer.setOnHgLVideoListener(this);
            mVideoTrimmer.setVideoURI(Uri.parse(videoPath));
            mVideoTrimmer.setVideoInformationVisibility(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always opens MainActivity and finishes this screen, whatever screen launched it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void init() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onTrimStarted() {
        mProgressDialog.show();
    }

    @Override
    public void getResult(final Uri uri) {
        Log.d("##", "getResult");
        mProgressDialog.cancel();
        // Toast and navigation are posted to the UI thread, whichever thread delivers the result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoTrimActivity.this, getString(R.string.trim_success), Toast.LENGTH_LONG).show();
                // Posted sticky so a subscriber that registers after this screen finishes still
                // receives the reload request.
                EventBus.getDefault().postSticky(new EventReloadFileEdit(true));
                startActivity(new Intent(VideoTrimActivity.this, MainActivity.class));
                finish();
            }
        });

    }

    @Override
    public void cancelAction() {
        mProgressDialog.cancel();
        // The trimmer is destroyed before leaving, then MainActivity is opened.
        mVideoTrimmer.destroy();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onError(final String message) {
        mProgressDialog.cancel();
        // After an error the user stays on the trim screen and can try again.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoTrimActivity.this, message, Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    public void onVideoPrepared() {

    }
}
