/*
 * Overlay playback controls (a play/pause button, a 0 to 1000 seek bar, and current and total time
 * labels) inflated from R.layout.media_controller, placed in an anchor ViewGroup, and driving an
 * outside player through MediaPlayerControlListener. Builder.build hands everything to the
 * constructor. The constructor inflates and wires the layout, adds the view to the anchor, and
 * turns each touch on the video surface into a call to show(). show() makes the button's frame
 * visible, starts a five-second timer thread that hides it again, refreshes progress and icon, and
 * starts a handler loop that updates the bar about once per second of playback. While the user
 * drags the bar, mIsDragging stops that loop, and drag positions go straight to seekTo.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.video.recorder.screenrecorder.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoControllerView extends FrameLayout {

    private static final String TAG = "VideoControllerView";

    //Thời gian ms khi tua video bằng backward, forward
    private static final long PROGRESS_SEEK =500;

    //icons cho nút play, nút pause

    private int mPauseIcon;
    /**
     * Drawable resource ids used as the pause button's background. togglePausePlay uses mPauseIcon
     * while playing and mPlayIcon otherwise.
     */
    private int mPlayIcon;

    /**
     * Set by show(). The progress loop re-posts itself only while this is true.
     */
    public boolean mIsShowing;

    /**
     * True from the start to the end of a seek-bar drag. While it is set, setSeekProgress skips
     * its update and returns 0, so the loop does not move the thumb under the finger.
     */
    public boolean mIsDragging;


    private StringBuilder mFormatBuilder; //Dùng để format thời gian hiển thị
    private Formatter mFormatter; // format thời gian hiển thị

    private View mRootView; // View trong controller
    private Context mContext;

    /**
     * May be null, since the Builder accepts null; most methods return early when it is.
     */
    public MediaPlayerControlListener mMediaPlayerControlListener;
    /**
     * The constructor sets a touch listener on this without a null check, so withVideoSurfaceView
     * must be called before build.
     */
    private SurfaceView mSurfaceView;

    private static final int HANDLER_ANIMATE_OUT = 1;
    /**
     * Message codes handled by ControllerViewHandler.
     */
    private static final int HANDLER_UPDATE_PROGRESS = 2;

    /**
     * show() reads this button's parent before any null check, so the inflated layout must contain
     * bottom_pause.
     */
    public ImageButton mPauseButton;

    private SeekBar mSeekBar; // Hiển thị tiến trình video

    /**
     * Set by setTimeLengthVideo, then rewritten with the formatted duration on every
     * setSeekProgress.
     */
    private TextView mEndTime;
    public  TextView mCurrentTime;

    private ViewGroup mAnchorView;

    /**
     * Created during field initialisation with no explicit Looper, so it runs on the looper of the
     * thread that constructs this view.
     */
    public Handler mHandler = new ControllerViewHandler(this);





    /**
     * Static, and holds only a WeakReference, so delayed messages still in the queue do not keep
     * the view alive.
     */
    private static class ControllerViewHandler extends Handler{

        private final WeakReference<VideoControllerView> mView;

        ControllerViewHandler(VideoControllerView view){
            mView = new WeakReference<>(view);
        }


        @Override
        public void handleMessage(Message msg) {
            VideoControllerView view = mView.get();
            // Drops messages once the view has been collected or has no player listener.
            if (view == null || view.mMediaPlayerControlListener == null) {
                return;
            }

            int pos;
            switch (msg.what) {
                case HANDLER_ANIMATE_OUT:
                    view.hide();
                    break;
                case HANDLER_UPDATE_PROGRESS:
                    pos = view.setSeekProgress();
                    if (!view.mIsDragging && view.mIsShowing && view.mMediaPlayerControlListener.isPlaying()) {
                        // The next tick lands on the next whole second of playback; at position
                        // 12,300 ms the delay is 700 ms. The loop stops while dragging, hidden or
                        // paused, and show() and onStopTrackingTouch start it again.
                        sendMessageDelayed(obtainMessage(HANDLER_UPDATE_PROGRESS), 1000 - (pos % 1000));
                    }
                    break;
            }
            }
        }

        private View.OnClickListener mBackListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the click to the player's exit() with no null check on the listener.
                mMediaPlayerControlListener.exit();
            }
    };

        // sự kiện click vào nút button play/pause video
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // play hoặc pause video
            doPauseResume();
            // Calling show() after the toggle refreshes the icon and restarts the hide countdown.
            show();
        }
    };


    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            show();
            mIsDragging = true;
            // This runs after show(), so it also cancels the update message that show() just
            // queued.
            mHandler.removeMessages(HANDLER_UPDATE_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The setProgress calls made by setSeekProgress arrive with
            // fromUser false and are ignored, so they do not feed back into seekTo.
            if (mMediaPlayerControlListener == null || !fromUser) {
                return;
            }
            // Progress is in thousandths of the duration: 90,000 ms at progress 250 gives 22,500
            // ms. The long product avoids int overflow, since 3,600,000 ms times 1000 exceeds
            // Integer.MAX_VALUE.
            long newPosition = ((long) mMediaPlayerControlListener.getDuration() * progress) / 1000L;
            mMediaPlayerControlListener.seekTo((int) newPosition);
            if (mCurrentTime != null) {
                mCurrentTime.setText(stringToTime((int) newPosition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Cleared before setSeekProgress, because that method does nothing while dragging.
            mIsDragging = false;
            setSeekProgress();
            togglePausePlay();
            show();
            // Ensure that progress is properly updated in the future
            mHandler.sendEmptyMessage(HANDLER_UPDATE_PROGRESS);
        }
    };

    /**
     * Normally reached through Builder.build. setAnchorView inflates the layout and adds this view
     * to the anchor, so the controls work once the constructor returns.
     */
    public VideoControllerView(Builder builder) {
        super(builder.context);
        this.mContext = builder.context;
        this.mMediaPlayerControlListener = builder.mediaPlayerControlListener;
        this.mPauseIcon = builder.pauseIcon;
        this.mPlayIcon = builder.playIcon;
        this.mSurfaceView = builder.surfaceView;
        this.setAnchorView(builder.anchorView);
        mSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // toggleControllerView clears this again and calls show(), so every touch shows
                // the controls and restarts the countdown. Returning false leaves the event
                // unconsumed.
                mIsShowing = false;
                toggleControllerView();
                return false;
            }
        });
    }

    /**
     * Usable only after construction, because mEndTime comes from the inflated layout; the next
     * setSeekProgress replaces this text.
     */
    public void setTimeLengthVideo(String length){
        mEndTime.setText(length);
    }

    /**
     * Chỉnh ancho view có layout
     * @param view View muốn gắn layout
     */
    private void setAnchorView(ViewGroup view) {
        mAnchorView = view;

        LayoutParams frameParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );

        // Clears any earlier controller, so this frame holds exactly one inflated layout.
        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }

    /**
     * Tạo một view chứa các button điều khiển view
     * @return the controller view
     */
    private View makeControllerView() {
        // Inflated with a null parent, so the root's own layout params are dropped; setAnchorView
        // supplies MATCH_PARENT width and WRAP_CONTENT height instead.
        mRootView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_controller, null);

        // Must follow the assignment above, because it looks up every child inside mRootView.
        initControllerView();

        return mRootView;
    }

    private void initControllerView() {
        // Gắn sự kiện click cho nút pause
        mPauseButton = mRootView.findViewById(R.id.bottom_pause);
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mSeekBar = mRootView.findViewById(R.id.bottom_seekbar);
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(mSeekListener);
            // The bar runs from 0 to 1000, the thousandths scale that onProgressChanged and
            // setSeekProgress both convert with.
            mSeekBar.setMax(1000);
        }

        mEndTime = mRootView.findViewById(R.id.bottom_time);
        mCurrentTime = mRootView.findViewById(R.id.bottom_time_current);
        mFormatBuilder = new StringBuilder();
        // The Formatter appends into mFormatBuilder, which stringToTime empties before each use.
        mFormatter = new Formatter(mFormatBuilder,Locale.getDefault());

        LayoutParams tlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        if(mAnchorView != null) {
            // Attaches this controller to the anchor; with no anchor, the view is built but placed
            // nowhere.
            mAnchorView.addView(this, tlp);
        }
    }

    /**
     * The timer thread of the latest show(); only it hides the pause button.
     */
    private volatile Thread mHideThread;

    /**
     * Shows the pause button and hides it again about 5 seconds later. Each call starts its own
     * timer thread, and only the latest call's thread hides the button, 5 seconds after that call.
     */
    public void show(){
        // The button shares a frame with its word, so the frame shows and hides them together.
        ((View) mPauseButton.getParent()).setVisibility(VISIBLE);
        mIsShowing = true;
        // A one-element array lets the anonymous thread decrement a captured local.
        int[] secondsLeft = {5}; // sau 5s không sử dụng thì sẽ ẩn sau
        Thread thread = new Thread(){
            @Override
            public void run() {
                super.run();
                while (secondsLeft[0] > 0){
                    try {
                        // Five one-second sleeps. An interrupt is only printed, and still counts
                        // as a second.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    secondsLeft[0]--;
                }
                if (secondsLeft[0] <= 0 && mHideThread == this){
                    // Views may only be changed on the main thread, so the hide is posted to the
                    // main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((View) mPauseButton.getParent()).setVisibility(GONE);
                        }
                    });
                }
            }
        };
        // Assigned before start, so any earlier timer thread now fails its identity check and
        // leaves the button alone.
        mHideThread = thread;
        thread.start();
        setSeekProgress();

        if (mPauseButton != null){
            mPauseButton.requestFocus();
        }

        togglePausePlay();
        // Restarts the once-a-second progress loop, which stops whenever playback pauses or the
        // controls are marked hidden.
        mHandler.sendEmptyMessage(HANDLER_UPDATE_PROGRESS);

    }

    public void hide(){

    }

    /**
     * Always ends with the controls shown: the flag is cleared, and show() sets it again.
     */
    public void toggleControllerView(){
        this.mIsShowing = false;
        show();
    }

    public boolean isShowing(){
        return this.mIsShowing;
    }

    public String stringToTime(int timeMs){
        // Splits milliseconds into h:mm:ss and drops the hour part when it is zero: 3,725,000
        // gives 1:02:05, and 65,000 gives 01:05.
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends to the shared builder, so it is emptied first; otherwise each
        // result would carry all the earlier ones.
        mFormatBuilder.setLength(0);
        if(hours > 0){
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        }else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Returns the playback position in ms, which the handler uses to align ticks, or 0 when the
     * update is skipped.
     */
    public int setSeekProgress(){
        if (mMediaPlayerControlListener == null || mIsDragging) {
            return 0;
        }

        int position = mMediaPlayerControlListener.getCurrentPosition();
        int duration = mMediaPlayerControlListener.getDuration();

//        Update trạng thái seekBar
        if (mSeekBar != null){
            // Guards the division. For example, position 30,000 of 120,000 ms gives progress 250.
            if (duration > 0) {
                long pos = 1000L *position / duration;
                mSeekBar.setProgress((int) pos);
            }
            // The buffer percentage, read as 0 to 100, is multiplied by 10 to fit the 0 to 1000
            // bar, so 40 becomes 400.
            int percent = mMediaPlayerControlListener.getBufferPercentage();
//            Update tăng lên khi xem video đến đó
            mSeekBar.setSecondaryProgress(percent * 10);
        }

//        Cập nhật lại durationView
        if (mEndTime != null){
            mEndTime.setText(stringToTime(duration));
        }

        if (mCurrentTime != null){
            Log.e(TAG, "position:" + position + " -> duration:" + duration);
            mCurrentTime.setText(stringToTime(position));
            // At completion, the play icon is shown, the controls are made visible, and the
            // current time is set to the full duration.
            if (mMediaPlayerControlListener.isComplete()) {
                this.mPauseButton.setBackgroundResource(this.mPlayIcon);
                ((View) this.mPauseButton.getParent()).setVisibility(VISIBLE);
                mCurrentTime.setText(stringToTime(duration));
            }
        }

        return position;
    }

    public void togglePausePlay(){
        // Returns quietly until the layout, the button and the listener all exist.
        if (mRootView == null || mPauseButton == null || mMediaPlayerControlListener == null) {
            return;
        }

        if (mMediaPlayerControlListener.isPlaying()){
            this.mPauseButton.setBackgroundResource(this.mPauseIcon);
        }else {
            this.mPauseButton.setBackgroundResource(this.mPlayIcon);
        }
    }

    public void doPauseResume(){
        if (mMediaPlayerControlListener == null) {
            return;
        }

        // Flips the player's state, then updates the icon to match.
        if (mMediaPlayerControlListener.isPlaying()) {
            mMediaPlayerControlListener.pause();
        } else {
            mMediaPlayerControlListener.start();
        }
        togglePausePlay();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the enabled state to the button and the seek bar before applying it to the frame
        // itself.
        if (mPauseButton != null) {
            mPauseButton.setEnabled(enabled);
        }
        if (mSeekBar != null) {
            mSeekBar.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Set MediaPlayerControlListener để ngoài có thể điều khiển viideo.
     *
     * @param mMediaPlayerControlListener Truyền xử lý từ ngoài
     */
    public void setMediaPlayerControlListener(MediaPlayerControlListener mMediaPlayerControlListener) {
        this.mMediaPlayerControlListener = mMediaPlayerControlListener;
        // A new player may be in a different state, so the icon is refreshed at once.
        this.togglePausePlay();
    }

    private void seekBackWard() {
        if (mMediaPlayerControlListener == null) {
            return;
        }

        int pos = mMediaPlayerControlListener.getCurrentPosition();
        pos -= PROGRESS_SEEK;
        this.mMediaPlayerControlListener.seekTo(pos);
        this.setSeekProgress();

        show();
    }

    /**
     * The contract with the player: positions and durations are in milliseconds, as stringToTime
     * and the thousandths seek math assume, and getBufferPercentage is read as 0 to 100.
     */
    public interface MediaPlayerControlListener {
        void start();

        void pause();

        void seekTo(int i);

        boolean isPlaying();

        boolean isComplete();

        int getDuration();

        int getCurrentPosition();

        int getBufferPercentage();

        void exit();

    }

    /**
     * Collects the constructor arguments. surfaceView must be set, and anchorView is set only by
     * build().
     */
    public static class Builder {
        public Context context;
        public MediaPlayerControlListener mediaPlayerControlListener;
        /**
         * Default icons, replaced by pauseIcon() and playIcon().
         */
        public int pauseIcon = R.drawable.bt_pause;
        public int playIcon = R.drawable.bt_play;
        public SurfaceView surfaceView;
        public ViewGroup anchorView;

        public Builder(@NonNull Context context, @Nullable MediaPlayerControlListener mediaPlayerControlListener){
            this.context = context;
            this.mediaPlayerControlListener = mediaPlayerControlListener;
        }

        //Add video view cho controller
        public Builder withVideoSurfaceView(SurfaceView videoSurfaceView) {
            this.surfaceView = videoSurfaceView;
            return this;
        }

        public Builder withVideoTitle(String title) {
            return this;
        }

        //Tùy chỉnh pause icon
        public Builder pauseIcon(int pauseIcon) {
            this.pauseIcon = pauseIcon;
            return this;
        }

        //Tùy chỉnh playIcon
        public Builder playIcon(int playIcon) {
            this.playIcon = playIcon;
            return this;
        }

        public Builder canSeekVideo(boolean canSeekVideo) {
            return this;
        }

        /**
         * Building the controller also attaches it to anchorView.
         */
        public VideoControllerView build(ViewGroup anchorView) {
            this.anchorView = anchorView;
            return new VideoControllerView(this);
        }

    }
}
