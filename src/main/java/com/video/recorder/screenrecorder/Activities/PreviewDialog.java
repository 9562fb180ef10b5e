/*
 * Shows one recorded video in a full-width dialog drawn over other apps, with a thumbnail, an
 * inline player and back, share, edit and delete buttons. The constructor sets up the window,
 * calls initView and then show(), so creating the object is enough to display it. initView decodes
 * the thumbnail on a worker thread and reads the video size and length. It fits the surface to the
 * video's aspect ratio, then links a MediaPlayer kept in a one-element array to both the surface
 * callbacks and the VideoControllerView listener. Share and delete hand the one-item temps list to
 * BaseAction, while edit starts VideoTrimActivity with the path and its duration.
 */
package com.video.recorder.screenrecorder.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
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
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Floatingview.VideoControllerView;
import com.video.recorder.screenrecorder.Model.DeleteMediaSuccess;
import com.video.recorder.screenrecorder.R;

import java.io.IOException;
import java.util.ArrayList;

public class PreviewDialog extends Dialog implements View.OnClickListener {
    private ImageView[] iv_array = new ImageView[5];
    private ImageView iv1;
    private ImageView iv2;
    private ImageView iv3;
    private ImageView iv4;
    private ImageView iv5;

    public Context mContext;

    public LinearLayout ivStartContainer;
    public int mStar = -1;
    SharedPreferences prefs;
    /**
     * Path of the previewed video; the thumbnail thread, the metadata retriever, the player, the
     * edit intent and temps all read it.
     */
    public String pathFile;
    int tmpPos;
    private TextView tvRate;
    public ViewGroup rateContainer;
    public SharedPreferenceUtils sharedPreferenceUtils;
    String[] themesBg;
    public ArrayList<String> temps = new ArrayList<>();
    String path = null;
    SharedPreferences preferences;
    FrameLayout frameLayout;

    /**
     * Window setup comes before initView because requestWindowFeature must be called before
     * setContentView, which initView calls; show() runs last, once the views and player callbacks
     * exist.
     */
    public PreviewDialog(Context context, String path) {
        super(context, R.style.PreviewDialogTheme);
        mContext = context;
        pathFile = path;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Uses TYPE_SYSTEM_ALERT when AppUtils.isAndroid26() is false and TYPE_APPLICATION_OVERLAY
        // otherwise, the overlay type Android requires for apps from API 26.
        if (!AppUtils.isAndroid26()) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        } else {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        initView();
        // Changed in place on the attributes object before show(), so the full width is in effect
        // when the window is added.
        getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
        show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Deletion acts on temps, not pathFile directly. temps holds only pathFile.
        if (id == R.id.btnDeletePreview) {
            // Nothing is deleted until the user confirms; only onResultOk acts, and cancelling
            // leaves the dialog as it is.
            DialogUtils.showAlertDialogConfirm(mContext, mContext.getString(R.string.delete_one_dialog_title), mContext.getString(R.string.yes), mContext.getString(R.string.no), new DialogUtils.OnResultClickDialog() {
                @Override
                public void onResultOk() {
                    DeleteMediaSuccess deleteMediaSuccess = new DeleteMediaSuccess() {
                        @Override
                        public void deleteSuccess(boolean success, int countDeleted, ArrayList<String> file) {
                            // On success the dialog closes, since its file is gone; on failure a
                            // toast with the count is shown and the dialog stays open.
                            if (success) {

                                Toast.makeText(mContext, mContext.getString(R.string.delete_success_multi, countDeleted), Toast.LENGTH_SHORT).show();
                                dismiss();
                            } else {
                                Toast.makeText(mContext, mContext.getString(R.string.delete_failed, countDeleted), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };

                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    BaseAction.deleteBA(mContext, deleteMediaSuccess, temps);
                }

                @Override
                public void onResultCancel() {

                }
            },true);
            return;
        } else if (id == R.id.btnEditPreview) {
            // NEW_TASK is required because mContext need not be an Activity; CLEAR_TASK clears the
            // target task first, and the dialog closes after the handoff.
            Intent intent = new Intent(mContext, VideoTrimActivity.class);
            intent.setAction("Edit");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("video", pathFile);
            // The extra "info" carries the length in milliseconds, or 0 when the player cannot
            // open the file.
            intent.putExtra("info", getMediaDuration(Uri.parse(pathFile)));
            mContext.startActivity(intent);
            dismiss();
        } else if (id == R.id.btnBackPreview) {
            dismiss();

        } else {
            // Only four buttons are registered, so this branch is the share button; it gets the
            // same StrictMode reset as delete and passes request code 101.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            BaseAction.shareBA(mContext, 101, temps, true);
        }
    }

    /**
     * Returns the length in milliseconds. MediaPlayer.create returns null when the file cannot be
     * opened, and the resulting NullPointerException maps to 0. The player is released once read.
     */
    public int getMediaDuration(Uri uriOfFile) {
        try {
            MediaPlayer mp = MediaPlayer.create(mContext, uriOfFile);
            int duration = mp.getDuration();
            mp.release();
            return duration;
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /**
     * Builds the dialog content and sets up playback. If reading the metadata throws, the rest of
     * the outer try is skipped and the video does not play, but the buttons still work.
     */
    private void initView() {
        setContentView(R.layout.dialog_finish_recoder_video);
        sharedPreferenceUtils = new SharedPreferenceUtils(mContext);
        preferences = mContext.getSharedPreferences("adpref", Context.MODE_PRIVATE);
        ImageView imageView = findViewById(R.id.imgThumnailDialog);
        ImageView btnBack = findViewById(R.id.btnBackPreview);
        ImageView btnShare = findViewById(R.id.btnSharePreview);
        ImageView btnEdit = findViewById(R.id.btnEditPreview);
        ImageView btnDelete = findViewById(R.id.btnDeletePreview);
        ImageView imgBackgroundVideo = findViewById(R.id.frameBackgroundVideo);
        frameLayout = findViewById(R.id.ads_banner_container);
        // Share and delete act on this list.
        temps.add(pathFile);
        btnBack.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        // createVideoThumbnail reads the file, so it runs off the main thread, and the result is
        // posted to the main looper because views may only be changed there. A null bitmap from an
        // unreadable file just leaves the image empty.
        Thread t = new Thread() {
            public void run() {
                super.run();
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(pathFile, MediaStore.Images.Thumbnails.MINI_KIND);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            }
        };
        t.start();
        FrameLayout videoSurfaceContainer = findViewById(R.id.videoSurfaceContainer);
        // The player and the completion flag live in one-element arrays so the anonymous listeners
        // below can read and replace them. The player slot becomes null after surfaceDestroyed or
        // exit(), and each listener method that touches the player checks for that.
        MediaPlayer[] mediaPlayers = {new MediaPlayer()};
        boolean[] completed = new boolean[1];

        ResizeSurfaceView videoSurface = findViewById(R.id.videoPreview);

        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();

        final int[] videoWidth = new int[1];
        final int[] videoHeight = new int[1];
        try {
            retriever.setDataSource(pathFile);
            // A missing width or height tag makes Integer.valueOf throw NumberFormatException, a
            // subclass of IllegalArgumentException, so control jumps to that catch and playback
            // setup is skipped.
            videoWidth[0] = Integer.valueOf(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight[0] = Integer.valueOf(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            long duration = 0;
            // A missing or bad duration tag leaves 0, so the length label shows zero while
            // playback setup continues.
            try {
                duration = Long.parseLong(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (NumberFormatException e) {

            }
            retriever.release();
            // The formatter gets whole seconds; for example, 125400 ms becomes 125.
            String lengthVideo = AppUtils.changeCountTimeToString((int) (duration / 1000));
            retriever.release();
            final int[] surfaceWidth = {0};
            final int[] surfaceHeight = {0};

            // Fit the video size into the container while keeping its aspect ratio
            videoSurfaceContainer.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after layout through post, when the container has a real size; read
                    // directly in initView, getWidth() would still be 0.
                    surfaceWidth[0] = videoSurfaceContainer.getWidth();
                    surfaceHeight[0] = videoSurfaceContainer.getHeight();
                    // Example for a portrait 1080x1920 video: the ratio is 1.7778. In a 1000x1500
                    // container, height 1500 gives width 843, which fits. In a 600x1500 container,
                    // 843 is too wide, so width is clamped to 600 and height becomes 1066.
                    float aspectRatio = (float) videoHeight[0] / videoWidth[0];
                    if (videoHeight[0] > videoWidth[0]) {
                        videoHeight[0] = surfaceHeight[0];
                        videoWidth[0] = (int) (videoHeight[0] / aspectRatio);
                        if (videoWidth[0] > surfaceWidth[0]) {
                            videoWidth[0] = surfaceWidth[0];
                            videoHeight[0] = (int) (videoWidth[0] * aspectRatio);
                        }
                    } else {
                        // Example for a landscape 1920x1080 video in a 1000x1500 container: the
                        // ratio is 0.5625, width 1000 gives height 562, which fits, so no second
                        // clamp is needed.
                        videoWidth[0] = surfaceWidth[0];
                        videoHeight[0] = (int) (videoWidth[0] * aspectRatio);
                        if (videoHeight[0] > surfaceHeight[0]) {
                            videoHeight[0] = surfaceHeight[0];
                            videoWidth[0] = (int) (videoHeight[0] / aspectRatio);
                        }
                    }
                    android.util.Log.d("##", "surfaceChanged " + videoWidth[0] + "_" + videoHeight[0] + "_" + surfaceWidth[0] + "+" + surfaceHeight[0]);
                    videoSurface.getLayoutParams().width = videoWidth[0];
                    videoSurface.getLayoutParams().height = videoHeight[0];
                    videoSurface.requestLayout();
                }
            });
            // The player is attached only once the surface exists. If prepareAsync finds the
            // player in the wrong state, for example still idle because setDataSource failed
            // below, the IllegalStateException closes the dialog.
            videoSurface.getHolder().addCallback(new SurfaceHolder.Callback() {

                @Override
                public void surfaceCreated(SurfaceHolder holder) {

                    try {
                        mediaPlayers[0].setDisplay(holder);
                        mediaPlayers[0].prepareAsync();
                    } catch (IllegalStateException e) {
                        dismiss();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                    android.util.Log.d("##", "surfaceChanged: " + width + "_" + height);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    // Releasing here and nulling the slot makes every later controller call fall
                    // back to its 0 or false default.
                    if (mediaPlayers[0] != null) {
                        mediaPlayers[0].reset();
                        mediaPlayers[0].release();
                        mediaPlayers[0] = null;
                    }
                }
            });

            // The controller drives playback only through this listener, which forwards each call
            // to the current player in mediaPlayers[0].
            VideoControllerView.Builder videoControllerViewBuild = new VideoControllerView.Builder(mContext, new VideoControllerView.MediaPlayerControlListener() {
                @Override
                public void start() {
                    if (mediaPlayers[0] != null) {
                        mediaPlayers[0].start();
                        // Starting clears the completed flag that isComplete reports, and hides
                        // the thumbnail image.
                        imageView.setVisibility(View.GONE);
                        completed[0] = false;
                    }
                }

                @Override
                public void pause() {
                    if (mediaPlayers[0] != null) {
                        mediaPlayers[0].pause();
                    }
                }

                @Override
                public int getDuration() {
                    if (mediaPlayers[0] != null) {
                        return mediaPlayers[0].getDuration();
                    } else {
                        return 0;
                    }

                }

                @Override
                public int getCurrentPosition() {
                    if (mediaPlayers[0] != null) {
                        return mediaPlayers[0].getCurrentPosition();
                    } else {
                        return 0;
                    }
                }

                @Override
                public void seekTo(int position) {
                    if (mediaPlayers[0] != null) {
                        mediaPlayers[0].seekTo(position);
                    }
                }

                @Override
                public boolean isPlaying() {
                    if (mediaPlayers[0] != null) {
                        return mediaPlayers[0].isPlaying();
                    } else {
                        return false;
                    }
                }

                @Override
                public boolean isComplete() {
                    return completed[0];
                }

                @Override
                public void exit() {
                    if (mediaPlayers[0] != null) {
                        mediaPlayers[0].reset();
                        mediaPlayers[0].release();
                        mediaPlayers[0] = null;
                    }
                }

                @Override
                public int getBufferPercentage() {
                    return 0;
                }
            });
            // Built into the same container that holds the surface, with seeking on and the given
            // play and pause icons.
            VideoControllerView videoControllerView = videoControllerViewBuild
                    .withVideoSurfaceView(videoSurface)
                    .canSeekVideo(true)
                    .pauseIcon(R.drawable.bt_pause)
                    .playIcon(R.drawable.bt_play)
                    .build((FrameLayout) findViewById(R.id.videoSurfaceContainer));

            // The length label comes from the metadata, so it is set before the player has
            // prepared.
            videoControllerView.setTimeLengthVideo(lengthVideo);

            // setDataSource must come before the prepareAsync call in surfaceCreated. If it throws
            // here the error is only logged, and that later prepareAsync ends in dismiss.
            try {
                mediaPlayers[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayers[0].setDataSource(pathFile);
                mediaPlayers[0].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Preparing only shows the surface; playback waits for the controller to
                        // call start().
                        videoSurface.setVisibility(View.VISIBLE);
                        completed[0] = false;
                    }
                });
                mediaPlayers[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Set when playback ends so isComplete reports it; start() and onPrepared
                        // clear it again.
                        completed[0] = true;
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Touching either the video or the background image toggles the controller. Returning
            // false leaves the touch unconsumed, so other handling of it still runs.
            videoSurface.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    videoControllerView.toggleControllerView();
                    return false;
                }
            });
            imgBackgroundVideo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    videoControllerView.toggleControllerView();
                    return false;
                }
            });


        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // The surface never got the player, so nothing else releases it.
            mediaPlayers[0].release();
        } catch (Exception e) {
            // Any other failure releases the player the same way.
            e.printStackTrace();
            mediaPlayers[0].release();
        } finally {
            try {
                // The retriever is released here whatever happened above; release() declares
                // IOException, so it is caught.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
