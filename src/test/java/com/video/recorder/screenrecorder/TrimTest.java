/*
 * Robolectric tests of the trim screen, driven either from a row's menu in the Videos tab or by
 * starting VideoTrimActivity directly with a file path and a length. Each test writes a real MP4
 * with mp4parser, feeds its metadata to the shadows through VideosTest.register, sets the range
 * slider, and presses save or cancel. It then checks the toast, the activity started next, and
 * what landed in the edited folder, including track lengths read back by mp4parser. setUp resets
 * the device before each test; `recording` is always Recorder_a.mp4 in the recordings folder, and
 * `edited` is the folder the cuts must appear in.
 */
package com.video.recorder.screenrecorder;

import static com.video.recorder.screenrecorder.StartTest.findText;
import static com.video.recorder.screenrecorder.TestDevice.app;
import static com.video.recorder.screenrecorder.TestDevice.idleUntil;
import static com.video.recorder.screenrecorder.TestDevice.sample;
import static com.video.recorder.screenrecorder.VideosTest.T;
import static com.video.recorder.screenrecorder.TestDevice.find;
import static com.video.recorder.screenrecorder.VideosTest.names;
import static com.video.recorder.screenrecorder.VideosTest.trackSeconds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.slider.RangeSlider;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.video.recorder.screenrecorder.Activities.HomeFragment;
import com.video.recorder.screenrecorder.Activities.MainActivity;
import com.video.recorder.screenrecorder.Activities.VideoTrimActivity;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Job 6: trimming a video into the edited folder.
 */
@RunWith(RobolectricTestRunner.class)
public class TrimTest {
    private File recording;
    private File edited;

    @Before
    public void setUp() throws Exception {
        TestDevice.reset();
        new SharedPreferenceUtils(app()).putBoolean("first_open", true);
        TestDevice.grantAll();
        ShadowSettings.setCanDrawOverlays(true);
        // The folder path is joined to the file name with no separator added, the same way
        // VideosTest builds its paths.
        recording = new File(SharedPreferenceUtils.getFolder(app(), 161) + "Recorder_a.mp4");
        edited = new File(SharedPreferenceUtils.getFolder(app(), 162));
    }

    /**
     * The sample three times over: 24 s with a key frame every second, so a cut of it is big
     * enough for the list.
     */
    private File longRecording() throws Exception {
        // The sample is first written into the cache so MovieCreator can read it back as a Movie.
        Movie sample = MovieCreator.build(sample(new File(app().getCacheDir(), "part.mp4"), T).getPath());
        Movie joined = new Movie();
        for (Track track : sample.getTracks()) {
            // Three copies of each track laid end to end make the 8 s sample 24 s long, with its
            // key frames repeated in every copy.
            joined.addTrack(new AppendTrack(track, track, track));
        }
        try (FileOutputStream out = new FileOutputStream(recording)) {
            new DefaultMp4Builder().build(joined).writeContainer(out.getChannel());
        }
        // The modification time is set to VideosTest.T, which fixes where the file sorts in the
        // list.
        recording.setLastModified(T);
        // 24000 ms is what the shadows report as its length, so the slider label reads 00:24.
        return VideosTest.register(recording, 24000);
    }

    private static VideoTrimActivity trim(Intent intent, float startMs, float endMs) {
        VideoTrimActivity trim = Robolectric.buildActivity(VideoTrimActivity.class, intent).setup().get();
        // The slider values are milliseconds and stand for the span the user would drag out.
        find(trim.findViewById(R.id.timeLine), RangeSlider.class).setValues(startMs, endMs);
        return trim;
    }

    private static VideoTrimActivity trim(File video, float startMs, float endMs) {
        // The "info" extra of 8000 matches what the row menu sends for an 8000 ms video (see
        // VideosTest), so a directly started trim sees the same input.
        return trim(new Intent(app(), VideoTrimActivity.class).putExtra("video", video.getPath()).putExtra("info", 8000),
                startMs, endMs);
    }

    private static void click(VideoTrimActivity trim, int text) {
        findText(trim.getWindow().getDecorView(), trim.getString(text)).performClick();
    }

    @Test
    public void trimFromTheRowMenuSavesTheSpanIntoTheEditedFolderAndTheListShowsIt() throws Exception {
        longRecording();
        HomeFragment home = VideosTest.openVideos();
        VideosTest.menu(home, 0, R.id.menu_edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // 2000 to 14000 ms is a 12 s span; the assertion after save checks the cut's first track
        // against 12 s within 0.05 s.
        VideoTrimActivity trim = trim(shadowOf(home.context).getNextStartedActivity(), 2000, 14000);
        assertTrue(findText(trim.findViewById(R.id.timeLine), "00:02 - 00:14 / 00:24").isShown());
        click(trim, R.string.save);
        // Saving ends with the activity finishing, so the test waits for that, with 30000 as the
        // wait's limit.
        idleUntil(trim::isFinishing, 30000);
        assertEquals(trim.getString(R.string.trim_success), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(trim).getNextStartedActivity().getComponent().getClassName());
        File[] cut = edited.listFiles();
        assertEquals(1, cut.length);
        assertTrue(cut[0].getName().matches("Edited_\\d{8}-\\d{6}\\.mp4"));
        assertEquals(12, trackSeconds(cut[0]).get(0), 0.05);
        VideosTest.settle();
        // The new cut is newer than the recording, so it sorts above Recorder_a.mp4.
        assertEquals(List.of(cut[0].getName(), "Recorder_a.mp4"), names(home));
    }

    @Test
    public void theCutStartsAtTheKeyFrameAtOrBeforeTheStartInEveryTrack() throws Exception {
        // The start of 2500 ms falls back to the key frame at 2000 ms, and the end stays at 6000
        // ms, so every track of the cut lasts 4 s.
        VideoTrimActivity trim = trim(sample(recording, T), 2500, 6000);
        click(trim, R.string.save);
        idleUntil(trim::isFinishing, 30000);
        List<Double> seconds = trackSeconds(edited.listFiles()[0]);
        assertEquals(2, seconds.size());
        for (double length : seconds) {
            assertEquals(4, length, 0.05);
        }
    }

    @Test
    public void anUnreadableFileGivesTheErrorAndStaysThenCancelReturnsWithoutAFile() throws Exception {
        // An empty file cannot be parsed as an MP4, so saving it must fail.
        recording.createNewFile();
        VideoTrimActivity trim = trim(recording, 2000, 5000);
        click(trim, R.string.save);
        // The screen stays open on failure, so the wait is for the error toast instead of for
        // finishing.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 30000);
        assertEquals(trim.getString(R.string.trim_error), ShadowToast.getTextOfLatestToast());
        assertFalse(trim.isFinishing());
        assertNull(shadowOf(trim).getNextStartedActivity());
        assertEquals(0, edited.list().length);

        // Cancel after the failed save must still return to MainActivity and leave the edited
        // folder empty.
        click(trim, R.string.cancel);
        assertEquals(MainActivity.class.getName(), shadowOf(trim).getNextStartedActivity().getComponent().getClassName());
        assertTrue(trim.isFinishing());
        assertEquals(0, edited.list().length);
    }
}
