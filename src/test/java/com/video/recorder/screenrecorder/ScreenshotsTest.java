/*
 * Drives the Screenshots tab of MainActivity, the ViewImage viewer and the HandlingCapture service
 * over real PNG files written to the screenshots folder. Modification times offset from a fixed
 * instant decide the grid's newest-first order, so each test knows which file sits at which
 * position. Helpers open the tab and wait for its background load, read tiles from the grid's
 * adapter, mimic taps and long presses, run choose-mode menu items, answer dialogs and unwrap
 * share choosers. Deletion and sharing are checked on the files themselves, on toasts and on the
 * content provider that serves shared files.
 */
package com.video.recorder.screenrecorder;

import static com.video.recorder.screenrecorder.TestDevice.app;
import static com.video.recorder.screenrecorder.TestDevice.idleFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;


import com.video.recorder.screenrecorder.Activities.MainActivity;
import com.video.recorder.screenrecorder.Activities.ScreenshotFragment;
import com.video.recorder.screenrecorder.Activities.ViewImage;
import com.video.recorder.screenrecorder.Floatingview.ItemImage;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Model.EventItemSelect;
import com.video.recorder.screenrecorder.Model.EventReloadFile;
import com.video.recorder.screenrecorder.Model.HandlingCapture;

import org.greenrobot.eventbus.EventBus;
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
import java.io.IOException;
import java.util.ArrayList;

/**
 * Jobs 7, 8 and 15: the Screenshots tab (grid, choose mode, delete, share), ViewImage and HandlingCapture.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotsTest {
    /**
     * A fixed instant, so ordering rests only on the offsets given to each file.
     */
    private static final long NOW = 1_700_000_000_000L;
    private File folder;
    private MainActivity main;
    private ScreenshotFragment tab;
    private GridView grid;

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestDevice.reset();
        // Files written here are the ones the tab lists.
        folder = new File(SharedPreferenceUtils.getFolder(app(), 160));
    }

    private File png(String name, long lastModified) throws IOException {
        // A 40 by 30 image, so a decoded tile can be recognised by its width.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set after writing, since writing the file would change its modification time.
        file.setLastModified(lastModified);
        return file;
    }

    /** Waits for the grid's file task: a marker queued behind it on the same executor. */
    private void loaded() throws Exception {
        TestDevice.awaitTasks();
        idleFor(100);
    }

    private void openTab() throws Exception {
        // Settings, grants and overlay permission are set before the activity is built, which
        // reads them during setup.
        new SharedPreferenceUtils(app()).putBoolean("first_open", true);
        TestDevice.grantAll();
        ShadowSettings.setCanDrawOverlays(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selects the Screenshots tab, whose fragment then starts loading the folder.
        main.findViewById(R.id.navigation_screenshot).performClick();
        idleFor(0);
        loaded();
        // The fragment and grid are read after loading, since the tab creates them when it is
        // selected.
        tab = (ScreenshotFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        grid = main.findViewById(R.id.gridViewLibraryImage);
    }

    private String[] shown() {
        String[] names = new String[grid.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            // Names in adapter order, which is the order the grid shows.
            names[i] = new File(((ItemImage) grid.getAdapter().getItem(i)).getPathImage()).getName();
        }
        return names;
    }

    private ViewGroup tile(int position) {
        // No view to reuse is passed, so each call builds a fresh tile from the adapter's current
        // state.
        return (ViewGroup) grid.getAdapter().getView(position, null, grid);
    }

    private boolean marked(int position) {
        // Child 1 of a tile is the selection mark and child 0 is the image.
        return tile(position).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    private void tap(int position) {
        // The id passed is the position.
        grid.performItemClick(tile(position), position, position);
        idleFor(0);
    }

    /** A long press the listener does not consume also ends as a click, as on a device. */
    private void longPress(int position) {
        View view = tile(position);
        if (!grid.getOnItemLongClickListener().onItemLongClick(grid, view, position, position)) {
            grid.performItemClick(view, position, position);
        }
        idleFor(0);
    }

    private void action(int itemId) {
        // Only valid in choose mode: the fragment's action mode is null otherwise.
        tab.mActionMode.getMenu().performIdentifierAction(itemId, 0);
        idleFor(0);
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idleFor(0);
    }

    private Intent shared() {
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        // Sharing goes through a chooser; the wrapped intent is the actual send.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The receiver finds the file behind the uri through the app's provider. */
    private static void assertStreams(File file, Uri uri) {
        // The uri must belong to the app's provider, whose authority is the package name plus
        // ".srprovider".
        assertEquals(app().getPackageName() + ".srprovider", uri.getAuthority());
        try (Cursor cursor = app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Name and size come from the provider's query columns and must match the file on
            // disk.
            assertEquals(file.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private ViewImage open(int position) {
        tap(position);
        // A tap outside choose mode opens the image in ViewImage.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewImage.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ViewImage.class, intent).setup().get();
    }

    @Test
    public void gridShowsTheScreenshotsNewestFirstOrTheEmptyText() throws Exception {
        openTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmptyLibraryImage).getVisibility());
        // An empty folder shows the empty text and no tiles.
        assertEquals(0, grid.getAdapter().getCount());

        png("old.png", NOW - 20000);
        png("new.png", NOW);
        png("mid.png", NOW - 10000);
        // Switching away and back reloads the tab, which picks up the files written while it was
        // open.
        main.findViewById(R.id.navigation_home).performClick();
        idleFor(0);
        main.findViewById(R.id.navigation_screenshot).performClick();
        idleFor(0);
        loaded();
        grid = main.findViewById(R.id.gridViewLibraryImage);
        assertEquals(View.GONE, main.findViewById(R.id.tvEmptyLibraryImage).getVisibility());
        // Newest first: NOW, NOW - 10 s, NOW - 20 s.
        assertArrayEquals(new String[]{"new.png", "mid.png", "old.png"}, shown());
        Bitmap image = ((BitmapDrawable) ((ImageView) tile(0).getChildAt(0)).getDrawable()).getBitmap();
        assertEquals(40, image.getWidth());
        assertFalse(marked(0));

        // a reload reads the folder in the background; the grid's list changes only on the main thread
        png("newest.png", NOW + 10000);
        // A reload while the tab is open reads the new file.
        EventBus.getDefault().post(new EventReloadFile(true, 1300));
        TestDevice.awaitTasks();
        // After the background read alone the grid still shows the old list.
        assertArrayEquals(new String[]{"new.png", "mid.png", "old.png"}, shown());
        loaded();
        // Once the main looper runs, the newest file leads the list.
        assertArrayEquals(new String[]{"newest.png", "new.png", "mid.png", "old.png"}, shown());
    }

    @Test
    public void tapOpensTheImageWhichSharesAndDeletesDroppingItsTile() throws Exception {
        File older = png("a.png", NOW - 1000);
        png("b.png", NOW);
        openTab();
        // With b newer than a, position 1 holds a.png.
        ViewImage viewer = open(1);
        assertNull(EventBus.getDefault().getStickyEvent(EventItemSelect.class));
        Bitmap image = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imgViewImage)).getDrawable()).getBitmap();
        assertEquals(40, image.getWidth());

        viewer.findViewById(R.id.btnShareViewImage).performClick();
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertStreams(older, send.getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.btnDeleteViewImage).performClick();
        assertEquals(viewer.getString(R.string.delete_one_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Confirming deletes the file, closes the viewer and removes the tile from the grid.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(older.exists());
        assertTrue(viewer.isFinishing());
        assertEquals("1 file(s) deleted", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"b.png"}, shown());
    }

    @Test
    public void longPressChoosesTapsToggleAndUnchoosingTheLastLeavesChooseMode() throws Exception {
        png("a.png", NOW - 2000);
        png("b.png", NOW - 1000);
        png("c.png", NOW);
        openTab();
        // A long press enters choose mode with that tile chosen; tiles are ordered c, b, a.
        longPress(1);
        assertEquals("1 selected", tab.mActionMode.getTitle().toString());
        assertTrue(marked(1));
        tap(2);
        assertEquals("2 selected", tab.mActionMode.getTitle().toString());
        assertTrue(marked(2));
        tap(2);
        assertEquals("1 selected", tab.mActionMode.getTitle().toString());
        assertFalse(marked(2));
        // Taps in choose mode toggle the choice and open nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(1);
        // Unchoosing the last chosen tile ends choose mode.
        assertNull(tab.mActionMode);
        assertFalse(marked(1));
        longPress(0);
        assertEquals("1 selected", tab.mActionMode.getTitle().toString());
        assertTrue(marked(0));
        tap(0);
        assertNull(tab.mActionMode);
        // Once choose mode has ended, a tap opens the image again.
        assertNotNull(open(2));
    }

    @Test
    public void deleteAsksThenDeletesTheChosenAndTheGridShrinks() throws Exception {
        File a = png("a.png", NOW - 1000);
        File b = png("b.png", NOW);
        openTab();
        longPress(1);
        // Position 1 holds a.png, the older file.
        action(R.id.menu_delete);
        assertEquals("Delete 1 screenshots?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Cancelling keeps the file and stays in choose mode.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.exists());
        assertNotNull(tab.mActionMode);

        action(R.id.menu_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertEquals("1 file(s) deleted", ShadowToast.getTextOfLatestToast());
        // A full success ends choose mode and the empty text stays hidden while a tile remains.
        assertNull(tab.mActionMode);
        assertArrayEquals(new String[]{"b.png"}, shown());
        assertEquals(View.GONE, main.findViewById(R.id.tvEmptyLibraryImage).getVisibility());

        longPress(0);
        action(R.id.menu_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(b.exists());
        assertEquals(0, grid.getAdapter().getCount());
        // Deleting the last file empties the grid and shows the empty text.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvEmptyLibraryImage).getVisibility());
    }

    @Test
    public void aFailedDeleteDropsOnlyWhatWentAndKeepsTheRest() throws Exception {
        png("a.png", NOW - 1000);
        File b = png("b.png", NOW);
        openTab();
        longPress(0);
        // Both tiles are chosen: b at position 0, a at position 1.
        tap(1);
        // b is deleted behind the app's back, so deleting it from the app will fail.
        assertTrue(b.delete());
        action(R.id.menu_delete);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1 file(s) deleted", ShadowToast.getTextOfLatestToast());
        // Only a was deleted, so choose mode stays, b's tile is kept and the toast counts one
        // file.
        assertNotNull(tab.mActionMode);
        assertArrayEquals(new String[]{"b.png"}, shown());

        // Ends choose mode so the next tap opens the viewer.
        tab.mActionMode.finish();
        ViewImage viewer = open(0);
        viewer.findViewById(R.id.btnDeleteViewImage).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Delete failed, 0 file(s) deleted", ShadowToast.getTextOfLatestToast());
        // A failed delete shows the failure toast and keeps the viewer open.
        assertFalse(viewer.isFinishing());
        assertArrayEquals(new String[]{"b.png"}, shown());
    }

    @Test
    public void shareSendsTheChosenFiles() throws Exception {
        File a = png("a.png", NOW - 2000);
        png("b.png", NOW - 1000);
        File c = png("c.png", NOW);
        openTab();
        longPress(0);
        // Chooses c at position 0 and a at position 2.
        tap(2);
        action(R.id.menu_share);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/png", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertStreams(c, streams.get(0));
        // The streams follow the grid order, which here is also the order they were chosen in.
        assertStreams(a, streams.get(1));
    }

    @Test
    public void handlingCaptureSharesOrDeletesTheFileItIsGiven() throws Exception {
        File file = png("shot.png", NOW);
        // The file's path is passed as the intent's data uri.
        Intent share = new Intent(HandlingCapture.ACTION_SHARE, Uri.parse(file.getPath()));
        Robolectric.buildService(HandlingCapture.class, share).create().startCommand(0, 1);
        // Peeked, not taken, so shared() below still finds the same chooser.
        Intent chooser = shadowOf(app()).peekNextStartedActivity();
        // The chooser is started from a service, which needs a new task.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertStreams(file, send.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent delete = new Intent(HandlingCapture.ACTION_DELETE, Uri.parse(file.getPath()));
        Robolectric.buildService(HandlingCapture.class, delete).create().startCommand(0, 2);
        idleFor(0);
        assertFalse(file.exists());
        assertEquals("1 file(s) deleted", ShadowToast.getTextOfLatestToast());
        // A second delete of the same file finds nothing and reports the failure.
        Robolectric.buildService(HandlingCapture.class, delete).create().startCommand(0, 3);
        idleFor(0);
        assertEquals("Delete failed, 0 file(s) deleted", ShadowToast.getTextOfLatestToast());
        // the system restarts the sticky service with no intent
        Robolectric.buildService(HandlingCapture.class).create().get().onStartCommand(null, 0, 4);
    }
}
