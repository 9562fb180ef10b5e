/*
 * Builds a vertical layout of a video player, a hidden time label, a two-thumb range slider and
 * Cancel and Save buttons; dragging a thumb seeks the video and refreshes the label. The caller
 * sets the URI, then the length in milliseconds, which sizes the slider and selects the whole
 * video. Save reads both thumbs and, on a worker thread, rebuilds the mp4 with mp4parser, keeping
 * only samples that start inside the span. The trim listener must be set before either button is
 * pressed.
 */
package com.video.recorder.screenrecorder.Floatingview.videoTrimmer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.google.android.material.slider.RangeSlider;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.video.recorder.screenrecorder.Floatingview.AppUtils;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Floatingview.videoTrimmer.interfaces.OnHgLVideoListener;
import com.video.recorder.screenrecorder.Floatingview.videoTrimmer.interfaces.OnTrimVideoListener;
import com.video.recorder.screenrecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays a video and lets the user choose the span to keep, from a start to an end in
 * milliseconds. Save cuts that span into a new file in the edited-videos folder.
 */
public class HgLVideoTrimmer extends LinearLayout {
    private final VideoView videoView;
    private final TextView tvInformation;
    private final RangeSlider rangeSlider;
    private OnTrimVideoListener onTrimVideoListener;
    private OnHgLVideoListener onHgLVideoListener;
    private Uri videoUri;
    private int maxDuration;

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        tvInformation = new TextView(context);
        tvInformation.setGravity(Gravity.CENTER);
        tvInformation.setVisibility(GONE);
        addView(tvInformation, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rangeSlider = new RangeSlider(context);
        addView(rangeSlider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Fires for either thumb; value is the thumb that moved, so the video shows the frame at
        // whichever end was dragged.
        rangeSlider.addOnChangeListener((slider, value, fromUser) -> {
            showInformation();
            videoView.seekTo((int) value);
        });

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> onTrimVideoListener.cancelAction());
        Button save = new Button(context);
        save.setText(R.string.save);
        save.setOnClickListener(v -> save());
        buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The slider does not learn the duration here, so setMaxDuration is still needed; playback
        // starts as soon as the video is ready.
        videoView.setOnPreparedListener(mediaPlayer -> {
            if (onHgLVideoListener != null) {
                onHgLVideoListener.onVideoPrepared();
            }
            videoView.start();
        });
    }

    /**
     * The length of the video in milliseconds; the span starts as the whole video.
     */
    public void setMaxDuration(int maxDuration) {
        // Kept at least 1 so valueTo stays above valueFrom, which is 0 and must be smaller for the
        // RangeSlider; a length of 0 becomes a 1 ms range.
        this.maxDuration = Math.max(maxDuration, 1);
        rangeSlider.setValueTo(this.maxDuration);
        // Both ends selected: a length of 65000 gives thumbs at 0 and 65000.
        rangeSlider.setValues(0f, (float) this.maxDuration);
        showInformation();
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        this.onTrimVideoListener = onTrimVideoListener;
    }

    public void setOnHgLVideoListener(OnHgLVideoListener onHgLVideoListener) {
        this.onHgLVideoListener = onHgLVideoListener;
    }

    public void setVideoURI(Uri videoUri) {
        this.videoUri = videoUri;
        videoView.setVideoURI(videoUri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        tvInformation.setVisibility(visible ? VISIBLE : GONE);
        showInformation();
    }

    public void destroy() {
        videoView.stopPlayback();
    }

    private void showInformation() {
        List<Float> values = rangeSlider.getValues();
        // Milliseconds are cut to whole seconds: thumbs at 1999 and 65000 of 65000 show as 1, 65
        // and 65 seconds.
        tvInformation.setText(AppUtils.changeCountTimeToString((int) (values.get(0) / 1000)) + " - "
                + AppUtils.changeCountTimeToString((int) (values.get(values.size() - 1) / 1000)) + " / "
                + AppUtils.changeCountTimeToString(maxDuration / 1000));
    }

    /**
     * Cuts on a worker thread; the listener hears the result from there.
     */
    private void save() {
        List<Float> values = rangeSlider.getValues();
        final long startMs = values.get(0).longValue();
        final long endMs = values.get(values.size() - 1).longValue();
        // Reads the URI's path as a local file, so the URI must point at a file.
        final File source = new File(videoUri.getPath());
        final File target = new File(SharedPreferenceUtils.getFileName(getContext(), SharedPreferenceUtils.TYPE_FOLDER_EDIT_VIDEO));
        onTrimVideoListener.onTrimStarted();
        new Thread(() -> {
            try {
                trim(source, target, startMs, endMs);
                // Runs on the worker thread, as does onError, so a listener that touches views
                // must move to the UI thread itself.
                onTrimVideoListener.getResult(Uri.fromFile(target));
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // A file that is no mp4 can claim a box larger than memory; the allocation fails
                // at once, so this is a broken file, not a full memory.
                target.delete();
                // The partly written output is deleted just above, so a failed trim leaves no
                // file.
                onTrimVideoListener.onError(getContext().getString(R.string.trim_error));
            }
        }).start();
    }

    /**
     * Keeps the samples that start within [startMs, endMs). A video can only be cut on a key frame,
     * so the start first moves back to the key frame at or before it, for every track alike.
     */
    private static void trim(File source, File target, long startMs, long endMs) throws IOException {
        // The tracks are taken out and the movie emptied, so only the cropped copies added below
        // end up in the output.
        Movie movie = MovieCreator.build(source.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        movie.setTracks(new LinkedList<Track>());
        for (Track track : tracks) {
            // The first track with a sync table decides the start for all tracks; a track without
            // one, where every sample is a key frame, is skipped.
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                startMs = keyFrameBefore(track, startMs);
                break;
            }
        }
        for (Track track : tracks) {
            long timescale = track.getTrackMetaData().getTimescale();
            long[] durations = track.getSampleDurations();
            long time = 0;
            int from = -1, to = 0;
            for (int i = 0; i < durations.length; i++) {
                // Start of sample i in ms, cut down: at timescale 90000 a time of 135000 gives
                // 1500.
                long ms = time * 1000 / timescale;
                // Half-open span: at 30 fps (timescale 30000, each duration 1000), start 1000 and
                // end 3000 keep samples 30 to 89, since sample 90 starts at exactly 3000.
                if (ms >= startMs && ms < endMs) {
                    if (from < 0) {
                        from = i;
                    }
                    // One past the last kept sample, the exclusive end CroppedTrack takes; above
                    // that gives from 30, to 90.
                    to = i + 1;
                }
                time += durations[i];
            }
            // A track with no sample in the span, such as audio shorter than the start, is left
            // out.
            if (from >= 0) {
                movie.addTrack(new CroppedTrack(track, from, to));
            }
        }
        // Happens when the span holds no sample start, for example equal thumbs.
        if (movie.getTracks().isEmpty()) {
            throw new IOException("no sample in the chosen span");
        }
        Container out = new DefaultMp4Builder().build(movie);
        try (FileOutputStream stream = new FileOutputStream(target)) {
            out.writeContainer(stream.getChannel());
        }
    }

    /**
     * The time of the last key frame at or before ms. Sync sample numbers count from 1.
     */
    private static long keyFrameBefore(Track track, long ms) {
        // Walks samples until one starts after ms, remembering the last key frame seen; with none
        // at or before ms it returns 0. Key frames at samples 1 and 61 at 30 fps and ms 2500 give
        // 2000.
        long timescale = track.getTrackMetaData().getTimescale();
        long[] sync = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        long time = 0, keyFrameMs = 0;
        for (int i = 0; i < durations.length && time * 1000 / timescale <= ms; i++) {
            // Binary search relies on the sync sample numbers being in rising order, as the mp4
            // sync table lists them.
            if (Arrays.binarySearch(sync, i + 1) >= 0) {
                keyFrameMs = time * 1000 / timescale;
            }
            time += durations[i];
        }
        return keyFrameMs;
    }
}
