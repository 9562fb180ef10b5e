/*
 * Plays one video file, whose path comes in as the intent's action string, full screen on a
 * resizable surface with a controller overlay, and offers to delete or share that file. onCreate
 * reads the path and calls init, which wires the buttons and touch listeners and then calls
 * initMediaPlayer. initMediaPlayer sets the data source, and the surface callback prepares the
 * player asynchronously once a surface exists, so onPrepared starts playback. The player sits in a
 * one-element array that the callbacks null on release and onResume refills. A background thread
 * hides the control layout after a countdown, and a sticky EventBus event supplies the index and
 * callback used to report a deletion.
 */
package com.video.recorder.screenrecorder.Activities;

import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.video.recorder.screenrecorder.Floatingview.AppUtils;
import com.video.recorder.screenrecorder.Floatingview.BaseAction;
import com.video.recorder.screenrecorder.Floatingview.DialogUtils;
import com.video.recorder.screenrecorder.Floatingview.ResizeSurfaceView;
import com.video.recorder.screenrecorder.Floatingview.VideoControllerView;
import com.video.recorder.screenrecorder.Model.DeleteMediaSuccess;
import com.video.recorder.screenrecorder.Model.EventItemSelect;
import com.video.recorder.screenrecorder.Model.IReloadFileDelete;
import com.video.recorder.screenrecorder.R;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityPlayVideo extends BaseActivity implements View.OnTouchListener {
    public String TAG = "ActivityPlayVideo";

    public FrameLayout frameLayout;
    public LinearLayout layoutControl;
    public ResizeSurfaceView mVideoSurface;
    /**
     * Static, so it is shared by every instance. It is the number of seconds left before the
     * control bar hides. Volatile, as the hide-control thread counts it down.
     */
    public static volatile int countDown = 5;

    public VideoControllerView controller;

    private ImageView btnBack, btnRateApp, btnShareVideo, btnDeleteVideo, backgroundVideo;
    private TextView tvNameVideo;
    /**
     * Holds only the current path; the delete and share helpers take a list, so the single path is
     * wrapped in one.
     */
    public ArrayList<String> tempListPath;
    /**
     * An empty string means no path; init, delete and share each test for it before acting.
     */
    private String filePath = "";
    /**
     * Both set by getInterface from the sticky event; indexVideo stays -1 when no event arrived,
     * and the delete callback then skips the reload call.
     */
    public IReloadFileDelete iReloadFileDelete;
    public int indexVideo = -1;
    /**
     * The countdown thread only counts while this is true; the hide runnable clears it, and init
     * and onTouch set it.
     */
    public volatile boolean isShowControl = false;
    /**
     * A one-element array, so the anonymous callbacks can release the player and set the slot to
     * null; null means no live player.
     */
    public MediaPlayer[] mMediaPlayer = {new MediaPlayer()};


    /**
     * Set by onStop so the countdown loop exits at its next check; onResume clears it.
     */
    public volatile boolean stopThread = false;
    /**
     * The running hide-control thread; a new one interrupts it, so only one counts down.
     */
    public Thread threadShowControl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_view_video);
        if (getIntent() != null) {
            // The path is read from the action string, not from an extra, and is then wrapped in
            // tempListPath for delete and share.
            filePath = getIntent().getAction();
            Log.d(TAG, "onCreate: " + filePath);
            tempListPath = new ArrayList<>();
            tempListPath.add(filePath);
        }

        try {
            // An IOException from init is only logged, and the activity stays open.
            init();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void init() throws IOException {
        layoutControl = findViewById(R.id.layoutControlViewVideo);
        btnBack = findViewById(R.id.btnBackVideoView);
        tvNameVideo = findViewById(R.id.tvVideoName);
        btnRateApp = findViewById(R.id.btnRateApp);
        btnShareVideo = findViewById(R.id.btnShareVideo);
        btnDeleteVideo = findViewById(R.id.btnDeleteViewVideo);
        backgroundVideo = findViewById(R.id.frameBackgroundVideoView);
        frameLayout = findViewById(R.id.videoSurfaceContainerVideoView);
        mVideoSurface = findViewById(R.id.mVideoView);

        btnBack.setOnClickListener(this);
        btnRateApp.setOnClickListener(this);
        btnShareVideo.setOnClickListener(this);
        btnDeleteVideo.setOnClickListener(this);
        // Touches on the background and the video surface both go to onTouch, which shows the
        // controls and restarts the countdown.
        backgroundVideo.setOnTouchListener(this);
        mVideoSurface.setOnTouchListener(this);

        if (!filePath.equals("")) {
            // The title is the text after the last '/': "/sdcard/Movies/clip.mp4" shows
            // "clip.mp4", and a path with no slash shows whole.
            String[] spl = filePath.split("/");
            tvNameVideo.setText(spl[spl.length - 1]);
            initMediaPlayer();
        } else {
            Toast.makeText(this, getString(R.string.play_video_error), Toast.LENGTH_LONG).show();
            finish();
        }
        // Lets the countdown thread started in onResume begin counting toward hiding the controls.
        isShowControl = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume the player built with the field is still present; only after
        // surfaceDestroyed or exit has nulled it is a new player built and initialised here.
        if (mMediaPlayer[0] == null) {
            mMediaPlayer[0] = new MediaPlayer();
            try {
                initMediaPlayer();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // onStop set this flag to end the previous hide-control thread, so it is cleared before a
        // new thread is started. The new thread ends the previous one, which may still be asleep.
        stopThread = false;
        layoutControl.setVisibility(View.VISIBLE);
        // Each resume gives the user a full five seconds before the controls hide.
        countDown = 5;
        runThreadShowControl();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering delivers any sticky EventItemSelect posted before this activity started, on
        // the main thread, to getInterface.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopThread = true;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBackVideoView:
                finish();
                break;
            case R.id.btnDeleteViewVideo:
                if (!filePath.equals("")) {
                    HomeFragment.isLoading = false;
                    DialogUtils.showAlertDialogConfirm(ActivityPlayVideo.this, getString(R.string.delete_one_dialog_title), getString(R.string.yes), getString(R.string.no), new DialogUtils.OnResultClickDialog() {
                        @Override
                        public void onResultOk() {
                            DeleteMediaSuccess deleteMediaSuccess = new DeleteMediaSuccess() {
                                @Override
                                public void deleteSuccess(boolean success, int total, ArrayList<String> filePathSuccess) {
                                    if (success) {
                                        Toast.makeText(ActivityPlayVideo.this, getString(R.string.delete_success_multi, total), Toast.LENGTH_SHORT).show();
                                        //delete item
                                        if (indexVideo != -1) {
                                            iReloadFileDelete.reload(indexVideo);
                                        }
                                        finish();
                                    } else {
                                        Toast.makeText(ActivityPlayVideo.this, getString(R.string.delete_failed, total), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            };

                            // Replaces the process-wide StrictMode VM policy with an empty one, so
                            // no VM-level checks are enabled while the helper acts on the file.
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                            // The delete helper gets the one-path list and reports back through
                            // deleteMediaSuccess.
                            BaseAction.deleteBA(ActivityPlayVideo.this, deleteMediaSuccess, tempListPath);
                        }

                        @Override
                        public void onResultCancel() {

                        }
                    }, true);
                }
                break;
            case R.id.btnRateApp:

                break;
            case R.id.btnShareVideo:
                if (!filePath.equals("")) {
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    // Shares the one-path list with request code 101; the same empty VM policy is
                    // set first, as for delete.
                    BaseAction.shareBA(ActivityPlayVideo.this, 101, tempListPath, false);
                }
                break;
        }
    }

    // Hides the control bar after countDown seconds without interaction
    private void runThreadShowControl() {
        // Interrupting wakes the old thread from its sleep, and it returns at once instead of
        // counting down too.
        if (threadShowControl != null) {
            threadShowControl.interrupt();
        }
        // Trace: countDown starts at 5 and drops once per second; after the fifth sleep it reaches
        // 0, and a runnable posted to the main thread hides the layout, clears isShowControl and
        // resets countDown to 5. A touch in between sets it back to 5, so the hide waits five more
        // seconds.
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                // The loop ends when stopThread is set or a newer thread interrupts this one.
                // countDown drops once per second while the controls are shown.
                while (!stopThread && !isInterrupted()) {
                    if (isShowControl) {
                        try {
                            this.sleep(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        countDown--;

                        // The view may only be touched on the main thread, so the hide is posted
                        // to the main looper rather than done here.
                        if (countDown == 0) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    layoutControl.setVisibility(View.GONE);
                                    isShowControl = false;
                                    countDown = 5;
                                }
                            });
                        }
                    }
                }
            }
        };
        t.start();
        // Stored after start so the next call can interrupt this thread.
        threadShowControl = t;
    }

    private void initMediaPlayer() throws IOException {
        // Arrays let the anonymous callbacks write these values; completed is set by the
        // completion listener and cleared whenever playback starts.
        final boolean[] completed = new boolean[1];
        String duration = "";
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        final int[] videoWidth = {0}, videoHeight = {0};
        final int[] surfaceWidth = {0}, surfaceHeight = {0};
        try {
            mediaMetadataRetriever.setDataSource(filePath);
            // A missing value makes Integer.valueOf throw NumberFormatException, and a corrupt file
            // makes setDataSource throw; the catch below leaves the width and height at 0.
            videoWidth[0] = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight[0] = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // A null or empty duration gives 0 ms; "125400" gives 125400 ms, which becomes 125 seconds
        // below, the millisecond part dropped by integer division.
        long durationMs = (duration == null || duration.equals("")) ? 0 : Long.parseLong(duration);
        mediaMetadataRetriever.release();


        String timeEnd = AppUtils.changeCountTimeToString((int) (durationMs / 1000));
        mediaMetadataRetriever.release();

        // Runs later on the UI thread, when the container has normally been laid out and reports
        // its size.
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                surfaceWidth[0] = frameLayout.getWidth();
                surfaceHeight[0] = frameLayout.getHeight();
                // Trace: a 1080x1920 video in a 720-wide container gives scale 1.777, height 1280;
                // as 1280 exceeds 720, the width becomes 720 and the height 720 / 1.777 = 405. The
                // results are only logged here.
                float scale = (float) videoHeight[0] / (float) videoWidth[0];

                videoHeight[0] = videoWidth[0] = surfaceWidth[0];
                videoHeight[0] = (int) (videoHeight[0] * scale);
                if (videoHeight[0] > surfaceWidth[0]) {
                    videoWidth[0] = videoHeight[0] = surfaceWidth[0];
                    videoHeight[0] = (int) (videoHeight[0] / scale);
                }
                Log.d(TAG, "surfaceChanged: " + videoWidth[0] + "_" + videoHeight[0] + "_" + surfaceWidth[0] + "+" + surfaceHeight[0]);
            }
        });
        // Preparing needs a display, so prepareAsync waits for the surface to exist; onPrepared
        // then starts playback.
        mVideoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    mMediaPlayer[0].setDisplay(holder);
                    mMediaPlayer[0].prepareAsync();


                } catch (IllegalStateException ignored) {
                } catch (NullPointerException ignored) {
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.d(TAG, "surfaceChanged: " + width + "_" + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface frees the player. onResume sees the null and builds a new
                // one, with its own callback and controller, so these two go.
                holder.removeCallback(this);
                frameLayout.removeView(controller);
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].reset();
                    mMediaPlayer[0].release();
                    mMediaPlayer[0] = null;
                }
            }
        });
        (controller = new VideoControllerView.Builder(this, new VideoControllerView.MediaPlayerControlListener() {
            @Override
            public void start() {
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].start();
                    controller.toggleControllerView();
                    completed[0] = false;
                }
            }

            @Override
            public void pause() {
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].pause();
                }
            }

            @Override
            public int getDuration() {
                return mMediaPlayer[0] != null ? mMediaPlayer[0].getDuration() : 0;
            }

            @Override
            public int getCurrentPosition() {
                return mMediaPlayer[0] != null ? mMediaPlayer[0].getCurrentPosition() : 0;
            }

            @Override
            public void seekTo(int position) {
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].seekTo(position);
                }
            }

            @Override
            public boolean isPlaying() {
                return mMediaPlayer[0] != null && mMediaPlayer[0].isPlaying();
            }

            @Override
            public int getBufferPercentage() {
                // Always 0, as no buffering progress is reported.
                return 0;
            }

            @Override
            public boolean isComplete() {
                return completed[0];
            }

            @Override
            public void exit() {
                // Releasing and nulling here makes the next onResume build a new player.
                if (mMediaPlayer[0] != null) {
                    mMediaPlayer[0].reset();
                    mMediaPlayer[0].release();
                    mMediaPlayer[0] = null;
                }
            }
        })
                .withVideoSurfaceView(mVideoSurface)
                .canSeekVideo(true)
                .pauseIcon(R.drawable.bt_pause)
                .playIcon(R.drawable.bt_play)
                .build(frameLayout)).setTimeLengthVideo(timeEnd);


        try {
            // The data source and listeners are set now, before surfaceCreated calls prepareAsync,
            // so onPrepared is in place when preparation ends.
            mMediaPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer[0].setDataSource(filePath);
            mMediaPlayer[0].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The surface is made visible only once the player is ready to start.
                    mVideoSurface.setVisibility(View.VISIBLE);
                    mMediaPlayer[0].start();
                    controller.toggleControllerView();
                    completed[0] = false;
                }
            });
            mMediaPlayer[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Read by the controller through isComplete; start or onPrepared clears it.
                    completed[0] = true;
                }
            });

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.play_video_error), Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.play_video_error), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.play_video_error), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.play_video_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches restart the full countdown and show the layout; returning false leaves the event
        // unconsumed, so the touched view's own handling still runs.
        controller.toggleControllerView();
        countDown = 5;
        isShowControl = true;
        layoutControl.setVisibility(View.VISIBLE);
        return false;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getInterface(EventItemSelect eventItemSelect) {
        if (eventItemSelect != null) {
            iReloadFileDelete = eventItemSelect.getiReloadFileDelete();
            indexVideo = eventItemSelect.getIndex();
            // Removing the sticky event stops a later instance from receiving this index and
            // callback again.
            EventBus.getDefault().removeStickyEvent(eventItemSelect);
        }
    }

}
