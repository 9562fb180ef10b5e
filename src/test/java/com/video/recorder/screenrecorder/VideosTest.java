/*
 * Robolectric tests of the Videos tab: its list of both folders, the row menu, multi-select with
 * share, delete and merge, and the player screen. Each test writes real sample MP4s, registers
 * what the media shadows report for them, opens MainActivity through openVideos, and taps views
 * the way a user would. The list is filled by background tasks whose results land on the main
 * looper, so settle is called after any step that queues a scan. Several static helpers (register,
 * video, settle, trackSeconds, names, row, text, openVideos, menu) and the timestamp T are also
 * used by TrimTest. tearDown pauses, stops and destroys a player a test opened.
 */
package com.video.recorder.screenrecorder;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static com.video.recorder.screenrecorder.StartTest.findText;
import static com.video.recorder.screenrecorder.TestDevice.app;
import static com.video.recorder.screenrecorder.TestDevice.find;
import static com.video.recorder.screenrecorder.TestDevice.idleFor;
import static com.video.recorder.screenrecorder.TestDevice.sample;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.video.recorder.screenrecorder.Activities.ActivityPlayVideo;
import com.video.recorder.screenrecorder.Activities.HomeFragment;
import com.video.recorder.screenrecorder.Activities.MainActivity;
import com.video.recorder.screenrecorder.Activities.VideoTrimActivity;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Model.EventReloadFile;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 2-5: the Videos tab's list, its row menu, multi-select and playing a video.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
    /**
     * A fixed time in epoch milliseconds used as the files' modification time; tests add 1000 or
     * 2000 to it so the newest-first order is known in advance.
     */
    static final long T = 1_700_000_000_000L;
    private String recorders;
    private String edited;
    private MainActivity main;
    private HomeFragment home;
    /**
     * Kept in a field so tearDown can shut the player down even when an assertion fails partway
     * through the test.
     */
    private ActivityController<ActivityPlayVideo> player;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestDevice.reset();
        new SharedPreferenceUtils(app()).putBoolean("first_open", true);
        TestDevice.grantAll();
        ShadowSettings.setCanDrawOverlays(true);
        recorders = SharedPreferenceUtils.getFolder(app(), 161);
        edited = SharedPreferenceUtils.getFolder(app(), 162);
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.pause().stop().destroy();
        }
    }

    /**
     * What the device reads from the file: its length, 320x240, a middle frame; the player plays it.
     */
    static File register(File video, int ms) {
        // Every shadow entry is keyed by this DataSource, so it must be built from the same path
        // the app later opens.
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "240");
        // ms * 500L is the middle of the video in microseconds: for 8000 ms the frame sits at
        // 4,000,000 µs. The long literal keeps the product from overflowing int.
        ShadowMediaMetadataRetriever.addFrame(source, ms * 500L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        // Gives the shadow player a duration of ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(ms, 0));
        return video;
    }

    static File video(String folder, String name, long time) throws IOException {
        // Writes the sample with the given time and reports it to the app as an 8000 ms, 320x240
        // video.
        return register(sample(new File(folder + name), time), 8000);
    }

    /**
     * Runs the queued AsyncTasks to the end, then their results on the main looper; a result may
     * queue more (a merge queues a reload), hence a second round.
     */
    static void settle() throws Exception {
        // A second round catches work queued by the first round's results, such as the reload a
        // merge queues.
        for (int round = 0; round < 2; round++) {
            TestDevice.awaitTasks();
            idleFor(100);
        }
    }

    /**
     * Each track's length in seconds, as mp4parser reads the file.
     */
    static List<Double> trackSeconds(File video) throws IOException {
        List<Double> seconds = new ArrayList<>();
        for (Track track : MovieCreator.build(video.getPath()).getTracks()) {
            // Divides the duration by the track's timescale to get seconds; for example, 96000
            // units at a timescale of 12000 give 8.0.
            seconds.add((double) track.getDuration() / track.getTrackMetaData().getTimescale());
        }
        return seconds;
    }

    static List<String> names(HomeFragment home) {
        List<String> names = new ArrayList<>();
        // getChildCount counts only the rows laid out on screen, so this lists the visible rows in
        // order.
        for (int i = 0; i < home.rcvLstVideo.getChildCount(); i++) {
            names.add(text(row(home, i), R.id.videoNameItemVideo));
        }
        return names;
    }

    static View row(HomeFragment home, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // makes this throw for such a position.
        return home.rcvLstVideo.findViewHolderForAdapterPosition(position).itemView;
    }

    private View row(int position) {
        return row(home, position);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The Videos tab as the app opens it, once its scan and thumbnails are done.
     */
    static HomeFragment openVideos() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /**
     * Opens the row's menu and picks the item from the popup list, as a tap on it does.
     */
    static void menu(HomeFragment home, int position, int itemId) {
        row(home, position).findViewById(R.id.btnMenuItemVideo).performClick();
        // Lets the popup post and show its window before it is searched.
        idleFor(0);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The popup is the most recently added window, so its ListView is looked for in the last
        // window view.
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by menu id rather than by position, so the test still works if the
            // menu's item order changes; if no id matches, nothing is clicked.
            if (((MenuItemImpl) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
            }
        }
        idleFor(0);
    }

    private void openHome() throws Exception {
        home = openVideos();
        main = home.context;
    }

    private void action(String title) {
        // Searches the whole window for the title, which finds the action-mode buttons shown
        // during multi-select.
        findText(main.getWindow().getDecorView(), title).performClick();
        idleFor(0);
    }

    /**
     * Chooses the rows, merges them and waits for the merge and the reload it queues.
     */
    private void merge(int... positions) throws Exception {
        for (int position : positions) {
            row(position).performLongClick();
        }
        action(main.getString(R.string.merge));
        settle();
    }

    private Intent shared() {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sharing wraps the send intent in a chooser, so the intent the tests check is the one
        // nested inside it.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * The player's threads that count down to hiding its controls.
     */
    private static long countdowns() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(ActivityPlayVideo.class.getName() + "$"))).count();
    }

    private void confirm() {
        // Presses the positive button of the latest alert dialog, the one that accepts a delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    @Test
    public void listShowsBothFoldersNewestFirstAndReadsTheDurationOfRecordingsOnly() throws Exception {
        // With Recorder_a at T, Edited_b at T + 2000 and Recorder_c at T + 1000, newest first
        // gives Edited_b, Recorder_c, Recorder_a.
        video(recorders, "Recorder_a.mp4", T);
        // an edited video the device cannot read, as a cut-short edit leaves it
        File broken = sample(new File(edited + "Edited_b.mp4"), T + 2000);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()),
                new RuntimeException("setDataSource failed: status = 0x80000000"));
        video(recorders, "Recorder_c.mp4", T + 1000);
        openHome();
        assertEquals(List.of("Edited_b.mp4", "Recorder_c.mp4", "Recorder_a.mp4"), names(home));
        // Row 1 is Recorder_c, which was registered at 8000 ms and so shows 00:08.
        assertEquals("0.1 MB", text(row(1), R.id.videoSizeItemVideo));
        assertEquals("00:08", text(row(1), R.id.tvSumTimeItemVideo));
        // The unreadable edited video is still listed, with a duration of 00:00.
        assertEquals("00:00", text(row(0), R.id.tvSumTimeItemVideo));
        assertNotNull(((ImageView) row(1).findViewById(R.id.imgThumnail)).getDrawable());
        assertEquals(View.GONE, main.findViewById(R.id.tvEmptyAllVideo).getVisibility());
        // the player opens it too, as a tap on its row does
        player = Robolectric.buildActivity(ActivityPlayVideo.class, new Intent(broken.getPath())).setup();
        assertEquals("Edited_b.mp4", text(player.get().getWindow().getDecorView(), R.id.tvVideoName));

        // a reload scans in the background; the list the rows show changes only on the main thread
        video(recorders, "Recorder_d.mp4", T + 3000);
        // 1301 and true are the values this reload event is posted with.
        EventBus.getDefault().post(new EventReloadFile(true, 1301));
        TestDevice.awaitTasks();
        // The background work has ended, but its result has not yet run on the main looper, so the
        // field the rows read is still empty.
        assertTrue(home.lstPathAllVideo.isEmpty());
        settle();
        // Four files: the three earlier ones plus Recorder_d.
        assertEquals(4, home.lstPathAllVideo.size());
        // Recorder_d, at T + 3000, is now the newest and takes the top row.
        assertEquals("Recorder_d.mp4", names(home).get(0));
        assertNotNull(((ImageView) row(0).findViewById(R.id.imgThumnail)).getDrawable());
    }

    @Test
    public void filesOf100000BytesOrLessOrWithoutDurationAreDeletedAndTheEmptyTextShows() throws Exception {
        File small = video(recorders, "small.mp4", T);
        File smallEdited = sample(new File(edited + "small.mp4"), T);
        for (File file : new File[]{small, smallEdited}) {
            try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
                // Exactly 100000 bytes is enough to get the file deleted, which is the boundary
                // the test name states.
                cut.setLength(100000);
            }
        }
        // Not registered with the shadows, so the app finds no duration for it.
        File noDuration = sample(new File(recorders + "noduration.mp4"), T);
        // Registered but ending in .3gp; it is kept on disk yet is not listed.
        File other = video(recorders, "clip.3gp", T);
        openHome();
        assertFalse(small.exists());
        assertFalse(smallEdited.exists());
        assertFalse(noDuration.exists());
        assertTrue(other.exists());
        // Nothing is listed, so the empty-text view becomes visible.
        assertTrue(home.lstPathAllVideo.isEmpty());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmptyAllVideo).getVisibility());
    }

    @Test
    public void rowMenuRenamesTrimsSharesAndDeletes() throws Exception {
        File older = video(recorders, "Recorder_a.mp4", T);
        File newer = video(recorders, "Recorder_b.mp4", T + 1000);
        openHome();
        assertEquals(main.getString(R.string.menu), TestDevice.word(row(0).findViewById(R.id.btnMenuItemVideo)));

        menu(home, 0, R.id.menu_edit);
        // In the edit dialog, item 1 is trim and item 0 is rename.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent trim = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoTrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(newer.getPath(), trim.getStringExtra("video"));
        // The "info" extra carries the registered length, 8000 ms.
        assertEquals(8000, trim.getIntExtra("info", 0));

        menu(home, 0, R.id.menu_share);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file goes out through a content URI whose authority is the package name
        // followed by ".srprovider".
        assertEquals(main.getPackageName() + ".srprovider", stream.getAuthority());
        assertEquals("Recorder_b.mp4", stream.getLastPathSegment());

        menu(home, 0, R.id.menu_edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // A name with a dot in it ends up as myclip.mp4.
        find(rename.getWindow().getDecorView(), EditText.class).setText("my.clip");
        // Registered before the rename runs, so the reload that follows can read the renamed
        // file's metadata.
        File renamed = register(new File(recorders + "myclip.mp4"), 8000);
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(main.getString(R.string.rename_success), ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isShowing());
        assertFalse(newer.exists());
        assertTrue(renamed.exists());
        // The renamed file keeps its modification time, so it stays above Recorder_a.
        assertEquals(List.of("myclip.mp4", "Recorder_a.mp4"), names(home));

        // Row 1 is now Recorder_a.
        menu(home, 1, R.id.menu_delete);
        confirm();
        idleFor(100);
        assertFalse(older.exists());
        assertEquals(List.of("myclip.mp4"), names(home));
    }

    @Test
    public void renameRefusesAnEmptyOrTakenNameReportsAFailedOneAndKeepsTheDialog() throws Exception {
        File older = video(recorders, "Recorder_a.mp4", T);
        File newer = video(recorders, "Recorder_b.mp4", T + 1000);
        openHome();
        menu(home, 0, R.id.menu_edit);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = find(rename.getWindow().getDecorView(), EditText.class);

        // A name that is only spaces counts as empty.
        name.setText("  ");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.valid_name), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());

        // Recorder_a, with no extension given, matches the existing Recorder_a.mp4.
        name.setText("Recorder_a");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.name_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());

        // names a folder that does not exist
        name.setText("clips/Recorder_c");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(main.getString(R.string.rename_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        // The rejected attempts leave both files untouched.
        assertTrue(older.exists());
        assertTrue(newer.exists());
    }

    @Test
    public void longPressTwoRowsCountsThemThenSharesAndDeletesBoth() throws Exception {
        File a = video(recorders, "Recorder_a.mp4", T);
        File b = video(recorders, "Recorder_b.mp4", T + 1000);
        File c = video(recorders, "Recorder_c.mp4", T + 2000);
        openHome();
        row(0).performLongClick();
        // Each long press adds one row to the selection, and the action mode's title counts them.
        row(1).performLongClick();
        assertEquals("2 selected", home.mActionMode.getTitle().toString());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imgChooseItemVideo).getVisibility());

        action(main.getString(R.string.share));
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The streams follow row order: Recorder_c, the newest, is first.
        assertEquals("Recorder_c.mp4", streams.get(0).getLastPathSegment());
        assertEquals("Recorder_b.mp4", streams.get(1).getLastPathSegment());
        // Sharing also ends the action mode.
        assertNull(home.mActionMode);

        idleFor(100);
        row(0).performLongClick();
        // Rows 0 and 2 are Recorder_c and Recorder_a, leaving Recorder_b in row 1.
        row(2).performLongClick();
        action(main.getString(R.string.delete));
        confirm();
        idleFor(100);
        assertFalse(a.exists());
        assertFalse(c.exists());
        assertTrue(b.exists());
        assertEquals(List.of("Recorder_b.mp4"), names(home));
        // The toast reports 2 deleted files.
        assertEquals(main.getString(R.string.delete_success_multi, 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mergeNeedsTwoVideosAndJoinsThemIntoOneEditedVideoTheListShows() throws Exception {
        File a = video(recorders, "Recorder_a.mp4", T);
        video(recorders, "Recorder_b.mp4", T + 1000);
        openHome();
        row(0).performLongClick();
        // With only one row selected, the merge shows a notice and writes nothing.
        action(main.getString(R.string.merge));
        assertEquals(main.getString(R.string.merge_video_notice_least),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, new File(edited).list().length);

        // Lets the notice close before the next selection starts.
        idleFor(100);
        merge(0, 1);
        File[] merged = new File(edited).listFiles();
        assertEquals(1, merged.length);
        assertTrue(merged[0].getName().matches("Merge_\\d{8}-\\d{6}\\.mp4"));
        assertEquals(List.of(merged[0].getName(), "Recorder_b.mp4", "Recorder_a.mp4"), names(home));
        // A broadcast carrying the merged file's URI is what the media scanner receives.
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(
                scan -> Uri.fromFile(merged[0]).equals(scan.getData())));
        List<Double> each = trackSeconds(a);
        List<Double> joined = trackSeconds(merged[0]);
        assertEquals(2, joined.size());
        for (int i = 0; i < 2; i++) {
            // Both inputs are copies of the same sample, so each merged track is twice as long as
            // the matching track of one input, within 0.001 s.
            assertEquals(2 * each.get(i), joined.get(i), 0.001);
        }
    }

    @Test
    public void aGoodMergeAfterAFailedOneClosesItsDialogAndIsListed() throws Exception {
        video(recorders, "Recorder_a.mp4", T);
        video(recorders, "Recorder_b.mp4", T + 1000);
        File gone = video(recorders, "Recorder_c.mp4", T + 2000);
        openHome();
        // Recorder_c is removed after the list is built, so the first merge of rows 0 and 1
        // (Recorder_c and Recorder_b) fails.
        assertTrue(gone.delete());
        merge(0, 1);
        assertEquals(0, new File(edited).list().length);

        idleFor(100);
        // Rows 1 and 2 are Recorder_b and Recorder_a, which both still exist.
        merge(1, 2);
        // After the successful merge, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String[] merged = new File(edited).list();
        assertEquals(1, merged.length);
        assertEquals(merged[0], names(home).get(0));
    }

    @Test
    public void tapOpensThePlayerWhoseShareWorksAndWhoseDeleteRemovesTheRow() throws Exception {
        File a = video(recorders, "Recorder_a.mp4", T);
        video(recorders, "Recorder_b.mp4", T + 1000);
        openHome();
        // Row 1 is Recorder_a, the older file.
        row(1).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlayVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(a.getPath(), play.getAction());

        player = Robolectric.buildActivity(ActivityPlayVideo.class, play).setup();
        ActivityPlayVideo view = player.get();
        // leaving and coming back keeps one thread counting down to hiding the controls, once the
        // new one has started
        player.pause().resume();
        // Gives the threads time to start before they are counted.
        Thread.sleep(300);
        // Waits up to 3000 for exactly one countdown thread to remain.
        TestDevice.idleUntil(() -> countdowns() == 1, 3000);
        assertEquals("Recorder_a.mp4", text(view.getWindow().getDecorView(), R.id.tvVideoName));
        // The controller's time shows the registered length of 8000 ms.
        assertEquals("00:08", text(view.controller, R.id.bottom_time));
        assertEquals(view.getString(R.string.share), TestDevice.word(view.findViewById(R.id.btnShareVideo)));

        view.findViewById(R.id.btnShareVideo).performClick();
        Intent chooser = shadowOf(view).getNextStartedActivity();
        // The stream is nested in the chooser's inner intent.
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("Recorder_a.mp4", stream.getLastPathSegment());

        view.findViewById(R.id.btnDeleteViewVideo).performClick();
        confirm();
        assertFalse(a.exists());
        // Deleting from the player also closes it.
        assertTrue(view.isFinishing());
        idleFor(100);
        // Back in the list, only Recorder_b is left.
        assertEquals(List.of("Recorder_b.mp4"), names(home));
    }
}
