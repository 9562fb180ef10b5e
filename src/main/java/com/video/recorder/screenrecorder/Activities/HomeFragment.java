/*
 * Lists the user's recorded and edited videos, lets them open, share, delete or merge them, and
 * starts the floating recorder service. A background scan (GetAllVideoTask) reads both folders,
 * queues unusable files for deletion, sorts the rest and hands them to the main thread, which then
 * starts GetThumbNailTask to fill in thumbnails on the same ItemVideo objects. Taps and long
 * presses keep countChoose and lstVideoChoose in step and post EventVideoSelect, which this
 * fragment itself receives to open, retitle or close the contextual action bar. Deletes and
 * reloads travel as EventBus events, and the static isLoading flag lets a reload or a single
 * delete stop a running scan at its next check. The bus is registered in onCreateView after init
 * and unregistered in onDestroyView after the bar is finished.
 */
package com.video.recorder.screenrecorder.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.video.recorder.screenrecorder.Floatingview.AppUtils;
import com.video.recorder.screenrecorder.Floatingview.BaseAction;
import com.video.recorder.screenrecorder.Floatingview.DialogUtils;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Floatingview.XrecorderFloatingViewManager;
import com.video.recorder.screenrecorder.Floatingview.XrecorderMainService;
import com.video.recorder.screenrecorder.Model.DeleteMediaSuccess;
import com.video.recorder.screenrecorder.Model.EventItemSelect;
import com.video.recorder.screenrecorder.Model.EventReloadFile;
import com.video.recorder.screenrecorder.Model.EventReloadFileEdit;
import com.video.recorder.screenrecorder.Model.EventUpdCountVideoInHome;
import com.video.recorder.screenrecorder.Model.EventUpdateListVideo;
import com.video.recorder.screenrecorder.Model.EventVideoSelect;
import com.video.recorder.screenrecorder.Model.IReloadFileDelete;
import com.video.recorder.screenrecorder.Model.ItemVideo;
import com.video.recorder.screenrecorder.Model.MergeVideo;
import com.video.recorder.screenrecorder.Model.OnUpdateList;
import com.video.recorder.screenrecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the adapter's click listener and as an EventBus subscriber, so list changes from this
 * screen and from other screens reach the same handlers.
 */
public class HomeFragment extends Fragment implements ItemVideoLibraryAdapter.OnClickButtonItem, OnUpdateList, View.OnClickListener {

    public final static int INDEX_FRM_ALL_VIDEO = 0;

    /**
     * Rows shown by the adapter; its contents are replaced at the end of each scan and entries are
     * removed by the delete handlers, and the adapter is told with notifyDataSetChanged.
     */
    public ArrayList<ItemVideo> lstPathAllVideo;

    private View rootView;

    /**
     * Set in onCreateView by casting getActivity(), so this fragment only works inside
     * MainActivity.
     */
    public MainActivity context;

    public RecyclerView rcvLstVideo;

    private TextView tvEmpty;

    public ItemVideoLibraryAdapter itemVideoLibraryAdapter;

    /**
     * Selection count from the last EventVideoSelect received; merge reads it and needs at least
     * 2.
     */
    public int count = 0;
    /**
     * Running count of chosen rows, raised or lowered on each tap or long press; zero means no
     * selection, so a tap opens the video.
     */
    public int countChoose = 0;
    /**
     * Location from the last EventVideoSelect, sent back with the update events so
     * checkUpdateLstVideo can tell whether they concern this list (200).
     */
    public int location = 0;

    /**
     * Non-null only while the contextual bar is shown; showLayoutControl starts it once and
     * onDestroyActionMode clears it.
     */
    public ActionMode mActionMode;

    /**
     * Paths of the chosen videos; rebuilt from the rows' choose flags on each click and then
     * replaced by the list carried in EventVideoSelect.
     */
    public ArrayList<String> lstVideoChoose = new ArrayList<String>();

    /**
     * Static run flag read by both tasks before and after each slow step; setting it to false
     * makes a running scan or thumbnail pass return at its next check.
     */
    public static boolean isLoading;
    /**
     * Request code matched in onActivityResult to know the user is back from the overlay
     * permission screen.
     */
    private static final int CHATHEAD_OVERLAY_PERMISSION_REQUEST_CODE = 100;

    /**
     * Callbacks for the contextual bar shown while videos are chosen; every action closes the bar,
     * which clears the selection in onDestroyActionMode.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.getMenuInflater().inflate(R.menu.action_menu, menu);
            // setStatusBarColor exists from API 21, so older devices keep their status bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_Red));
            }
            // Returning true makes the bar appear.
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Nothing in the menu changes after creation, so false tells the framework no update
            // was made.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_merge:
                    // count comes from the last selection event; with fewer than two videos the
                    // user only gets a notice and nothing is merged.
                    if (count < 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.notification));
                        builder.setMessage(getString(R.string.merge_video_notice_least));
                        builder.setNegativeButton(getString(R.string.bt_ok), null);
                        builder.show();
                    } else {
                        Log.d("##", "MergeVideo " + lstVideoChoose.size());
                        // A copy is handed to the task because mode.finish() just below runs
                        // onDestroyActionMode, which clears lstVideoChoose.
                        ArrayList list = new ArrayList();
                        list.addAll(lstVideoChoose);
                        new MergeVideo(context, false, SharedPreferenceUtils.TYPE_FOLDER_MERGE_VIDEO).execute(list);
                    }

                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_share:
                    // Replaces the VM policy with one that detects nothing, so any VM checks set
                    // earlier are off from here on.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    BaseAction.shareBA(context, 101, lstVideoChoose, false);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                case R.id.menu_delete:
                    // The bar closes below, before the user answers, and closing it clears
                    // lstVideoChoose and location, so the delete works on copies of both.
                    final ArrayList<String> lstDelete = new ArrayList<>(lstVideoChoose);
                    final int locationDelete = location;
                    DialogUtils.OnResultClickDialog onResultClickDialog = new DialogUtils.OnResultClickDialog() {
                        @Override
                        public void onResultOk() {
                            DeleteMediaSuccess listener = new DeleteMediaSuccess() {
                                @Override
                                public void deleteSuccess(boolean isCheckDelete, int countFileDeleted, ArrayList<String> lstFileDelete) {
                                    Log.d("##", "deleteSuccess 1 " + location +  "__" + lstFileDelete.size());
                                    // Type 206 makes checkUpdateLstVideo remove these paths when
                                    // the location is 200; the saved location is used because the
                                    // live one is reset when the bar closes.
                                    EventBus.getDefault().post(new EventUpdateListVideo(locationDelete, 206, lstFileDelete));
                                    if (mActionMode != null) {
                                        mActionMode.finish();
                                    }
                                    Toast.makeText(context, context.getString(R.string.delete_success_multi, countFileDeleted), Toast.LENGTH_SHORT).show();
                                    Log.d("##", "deleteSuccess 2 ");
                                    // Each deleted path removes at most its first matching row,
                                    // and the inner loop breaks right after the removal so the
                                    // index is not used again.
                                    for (String path: lstFileDelete) {
                                        for (int i = 0 ; i < lstPathAllVideo.size() ;i++) {
                                            if (lstPathAllVideo.get(i).getPathVideo().equals(path)) {
                                                lstPathAllVideo.remove(i);
                                                Log.d("##", "lstPathAllVideo.remove 1");
                                                break;
                                            }
                                        }

                                    }
                                }
                            };
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                            BaseAction.deleteBA(context, listener, lstDelete);
                        }

                        @Override
                        public void onResultCancel() {

                        }
                    };
                    // The title reads lstVideoChoose.size() before mode.finish() below clears the
                    // list, so this call must stay ahead of finish.
                    DialogUtils.showAlertDialogConfirm(context, getString(R.string.delete_multi_dialog_title, lstVideoChoose.size()), getString(R.string.yes), getString(R.string.no), onResultClickDialog, false);
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Log.d("##", "onDestroyActionMode");
            // Resets the status bar from the red set in onCreateActionMode, white on API 23 and
            // later, transparent on 21 and 22.
            if (AppUtils.isAndroid23()) {
                context.getWindow().setStatusBarColor(getResources().getColor(android.R.color.white));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
            }
            mActionMode = null;
            // Type 207 makes checkUpdateLstVideo untick these rows; posting from the main thread
            // to a MAIN subscriber runs the handler at once, so the list must be posted before it
            // is cleared on the next line.
            EventBus.getDefault().post(new EventUpdateListVideo(location, 207, lstVideoChoose));
            lstVideoChoose.clear();
            location = 0;
            // Choose mode ends with the bar, however it was closed, so the next tap opens a video
            // and the next long press starts counting again.
            countChoose = 0;
            // The adapter flags are reset with the fragment's, so rows stop showing the choose
            // state.
            itemVideoLibraryAdapter.isChoose = false;
            itemVideoLibraryAdapter.count = 0;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("##", "onCreateView Home");
        // The cast fails if the fragment is hosted by any other activity.
        context = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_videos, container, false);

        FloatingActionButton btRecord = rootView.findViewById(R.id.fab_start);
        btRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true lets the overlay permission screen open if the permission is missing.
                showFloatingView(context, true);
            }
        });

        // init builds the list and adapter before the bus is registered, so a sticky reload event
        // delivered on registration finds them ready.
        init();
        // Registering delivers any pending sticky EventReloadFileEdit to checkReloadFile right
        // away.
        EventBus.getDefault().register(this);
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Finds the views, attaches an empty adapter and starts the scan only when storage can be
     * read; without the permission the empty label stays.
     */
    public void init() {
        rcvLstVideo = rootView.findViewById(R.id.rcvAllVideo);
        tvEmpty = rootView.findViewById(R.id.tvEmptyAllVideo);
        tvEmpty.setVisibility(View.GONE);

        // A new list is empty, so the first branch below always runs and the empty label shows
        // until the scan fills the list.
        lstPathAllVideo = new ArrayList<>();
        if (lstPathAllVideo.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rcvLstVideo.setVisibility(View.GONE);
        }else{
            tvEmpty.setVisibility(View.GONE);
            rcvLstVideo.setVisibility(View.VISIBLE);
        }
        // The adapter is given lstPathAllVideo itself, which is why the rest of the code changes
        // this list in place and only calls notifyDataSetChanged.
        itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context, lstPathAllVideo, 0);
        rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
        rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
        itemVideoLibraryAdapter.setOnClickButtonItem(this);
        rcvLstVideo.scrollToPosition(0);
        Log.d("##","checkShowTvEmpty init");
       checkShowTvEmpty();

        // Reset before starting the scan; the scan sets it to true itself in the background.
        isLoading = false;
        if (MainActivity.checkReadStoragePermission(context)) {
            getVideoData();
        }
    }

    private void getVideoData() {
        // The scan starts the thumbnail pass once it has handed its list to the main thread.
        new GetAllVideoTask().execute();
    }

    @Override
    public void clickView(int position, String pathVideo, int typeListVideoFile) {

    }

    @Override
    public void update() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_start:
        }
    }

    /**
     * Starts the floating service when drawing over other apps is allowed; otherwise opens the
     * system permission screen, or returns silently when isShowPermission is false.
     */
    public void showFloatingView(Activity context, boolean isShowPermission) {
        //Check if the application has draw over other apps permission or not?
        //This permission is by default available for API<23. But for API > 23
        //you have to ask for the permission in runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the overlay permission is granted at install, so the service starts
            // without a check.
            startFloatingViewService(context);
        } else if (Settings.canDrawOverlays(context)) {
            startFloatingViewService(context);
        } else {
            // Called with false after returning from the settings screen, so a denial does not
            // send the user back there in a loop.
            if (!isShowPermission) {
                return;
            }
            //If permission is not given, asking for the permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            startActivityForResult(intent, CHATHEAD_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Asks the recorder service to show its floating menu, passing the screen area that stays
     * clear of a display cutout.
     */
    private static void startFloatingViewService(Activity context) {
        // From API 31 a window that never lays out into the cutout makes this throw, so the
        // activity's cutout mode must be set to something other than never.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                && context.getWindow().getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER) {
            throw new RuntimeException("'windowLayoutInDisplayCutoutMode' do not be set to 'never'");
        }

        Intent intent = new Intent(context, XrecorderMainService.class);
        intent.setAction("action_show_menu");
        intent.putExtra("cutout_safe_area", XrecorderFloatingViewManager.findCutoutSafeArea(context));

        // On API 26 and later this starts a foreground service, which must then call
        // startForeground itself within the system's time limit.
        ContextCompat.startForegroundService(context, intent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Check the request code matches the one that we sent in the showFloatingView() method.
        if (requestCode == CHATHEAD_OVERLAY_PERMISSION_REQUEST_CODE) {
            // Checks the permission again without offering the screen, so the service starts only
            // if the user granted it.
            showFloatingView(context, false);
        }
    }

    @Override
    public void clickButton(int typeButton, int position, String pathVideo, int typeListVideoFile) {
        Log.d("##", "clickButton: " + typeButton);
        ArrayList<String> lstTemp = new ArrayList<>();
        lstTemp.add(pathVideo);
        switch (typeButton) {
            case TYPE_BUTTON_SHARE:
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                BaseAction.shareBA(context, 101, lstTemp, false);
                break;
            case TYPE_BUTTON_DELETE:
                DialogUtils.OnResultClickDialog onResultClickDialog = new DialogUtils.OnResultClickDialog() {
                    @Override
                    public void onResultOk() {
                        DeleteMediaSuccess listener = new DeleteMediaSuccess() {
                            @Override
                            public void deleteSuccess(boolean isCheckDelete, int countFileDeleted, ArrayList<String> lstFileDelete) {
                                // position is the row index when the button was pressed; the check
                                // keeps a shrunk list from throwing.
                                if (position < lstPathAllVideo.size()) {
                                    if (isCheckDelete) {
                                        // Deleting a chosen row lowers the selection count and
                                        // reposts the selection, which retitles the bar or closes
                                        // it when it reaches zero.
                                        if (lstPathAllVideo.get(position).isChoose()) {
                                            countChoose = countChoose - 1;
                                            if (countChoose > 0) {
                                                EventBus.getDefault().post(new EventVideoSelect(200, true, countChoose, lstVideoChoose));
                                                itemVideoLibraryAdapter.isChoose = true;
                                            } else {
                                                EventBus.getDefault().post(new EventVideoSelect(200, false, 0, null));
                                                itemVideoLibraryAdapter.isChoose = false;
                                            }
                                        }
                                        if (itemVideoLibraryAdapter != null) {
                                            itemVideoLibraryAdapter.notifyDataSetChanged();
                                        } else {
                                            itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context, lstPathAllVideo, 0);
                                            rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
                                            rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
                                            itemVideoLibraryAdapter.setOnClickButtonItem(HomeFragment.this);
                                            rcvLstVideo.scrollToPosition(0);
                                        }
                                    // Type 200 makes checkUpdateCount remove the first row with
                                    // this path and update the empty label.
                                    EventBus.getDefault().post(new EventUpdCountVideoInHome(200, lstPathAllVideo.get(position).getPathVideo()));
                                    }
                                    // Shown whenever the position is still in range, even if
                                    // isCheckDelete is false.
                                    Toast.makeText(context, context.getString(R.string.delete_success_multi, countFileDeleted), Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        BaseAction.deleteBA(context, listener, lstTemp);
                    }

                    @Override
                    public void onResultCancel() {

                    }
                };

                DialogUtils.showAlertDialogConfirm(context, getString(R.string.delete_one_dialog_title), getString(R.string.yes), getString(R.string.no), onResultClickDialog, false);

                break;
        }

    }

    @Override
    public void clickItem(int position, String pathVideo, int typeListVideoFile) {
        Log.d("##", "clickItem: " + position);
        // A chosen row raises the count; for example with two rows chosen, choosing a third gives
        // countChoose 3.
        if (lstPathAllVideo.get(position).isChoose()) {
            countChoose++;
        } else {

            // An unchosen row with a selection open is a deselect, so the count drops by one
            // instead of opening the video.
            if (countChoose > 0) {
                countChoose--;
            } else {
                // Sticky so the player screen can read it after it starts; its callback removes
                // this row by position if the player reports the file gone.
                EventBus.getDefault().postSticky(new EventItemSelect(new IReloadFileDelete() {
                    @Override
                    public void reload(int position) {
                        if (lstPathAllVideo != null
                                && position < lstPathAllVideo.size()) {
                            lstPathAllVideo.remove(position);
                            Log.d("##", "lstVideo.remove 2");
                            if (itemVideoLibraryAdapter != null) {
                                itemVideoLibraryAdapter.notifyDataSetChanged();
                            } else {
                                itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context, lstPathAllVideo, 0);
                                rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
                                rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
                                itemVideoLibraryAdapter.setOnClickButtonItem(HomeFragment.this);
                                rcvLstVideo.scrollToPosition(0);
                            }
                        }
                    }
                }, position));


                Intent in = new Intent(context, ActivityPlayVideo.class);
                // The player receives the file path as the intent action.
                in.setAction(pathVideo);
                startActivity(in);
            }
        }

        // The chosen paths are rebuilt from every row's flag, and the event reaches
        // showLayoutControl here, which starts, retitles or closes the bar.
        if (countChoose > 0) {
            lstVideoChoose.clear();
            for (ItemVideo value : lstPathAllVideo) {
                if (value.isChoose()) {
                    lstVideoChoose.add(value.getPathVideo());
                }
            }
            EventBus.getDefault().post(new EventVideoSelect(200, true, countChoose, lstVideoChoose));
            itemVideoLibraryAdapter.isChoose = true;
        } else {
            EventBus.getDefault().post(new EventVideoSelect(200, false, 0, null));
            itemVideoLibraryAdapter.isChoose = false;
        }

    }

    @Override
    public void longClick(int position, String pathVideo, int typeListVideoFile) {

        // For example a long press on an unchosen row with no selection: if the row is now chosen,
        // countChoose goes from 0 to 1 and the bar opens with one video.
        if (lstPathAllVideo.get(position).isChoose()) {
            countChoose++;
        } else {
            if (countChoose > 0) {
                countChoose--;
            }
        }
        Log.d("##", "longClick: count = " + countChoose);
        if (countChoose > 0) {
            lstVideoChoose.clear();
            for (ItemVideo value : lstPathAllVideo) {
                if (value.isChoose()) {
                    lstVideoChoose.add(value.getPathVideo());
                    Log.d("888#", "longClick: " + value.getPathVideo());
                }
            }
            EventBus.getDefault().post(new EventVideoSelect(200, true, countChoose, lstVideoChoose));
            itemVideoLibraryAdapter.isChoose = true;
        } else {
            EventBus.getDefault().post(new EventVideoSelect(200, false, 0, null));
            itemVideoLibraryAdapter.isChoose = false;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("##", "onResume Home");
    }

    /**
     * Shows the empty label when the list is null or empty and the list view otherwise; called
     * after every change to the rows.
     */
    public void checkShowTvEmpty() {

        if (lstPathAllVideo != null) {
            Log.d("##","checkShowTvEmpty " + lstPathAllVideo.size());
        }
        if (lstPathAllVideo == null
                || lstPathAllVideo.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rcvLstVideo.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            rcvLstVideo.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Sorts in place by comparing the decimal text of each date, second item against first, which
     * reverses the natural order.
     */
    public void sortList(List<ItemVideo> lstValue) {
        Collections.sort(lstValue, new Comparator<ItemVideo>() {
            public int compare(ItemVideo obj1, ItemVideo obj2) {
                String date2 = String.valueOf(obj2.getDate());
                String date1 = String.valueOf(obj1.getDate());

                // newest first
                return date2.compareTo(date1);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showLayoutControl(EventVideoSelect select) {
        Log.d("##", "showLayoutControl");

        if (select == null) {
            return;
        }
        if (select.isShow()) {
            if (mActionMode == null) {
                // Starting the bar only when none is open keeps repeated selection events on one
                // bar.
                mActionMode = context.startSupportActionMode(mActionModeCallback);
            }
            Log.d("##", "deleteSuccess: " + select.getLstVideo().size() + "_" + select.getCount());
            location = select.getLocation();
            count = select.getCount();
            Log.d("##", "showLayoutControl " + count);
            mActionMode.setTitle(context.getString(R.string.number_video_selected, count));
            // The list is replaced by the event's, so later code works with whatever list the last
            // event carried.
            lstVideoChoose = select.getLstVideo();

        } else {
            if (mActionMode != null) {
                // finish runs onDestroyActionMode, which already sets mActionMode to null, so the
                // second block below only acts if that did not happen.
                mActionMode.finish();
            }
            if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkUpdateLstVideo(EventUpdateListVideo eventUpdateListVideo) {
        if (eventUpdateListVideo != null) {
            if (eventUpdateListVideo.getLocation() == 200) {
                for (int i = 0; i < lstPathAllVideo.size(); i++) {
                    if (eventUpdateListVideo.getLstPathVideo() != null) {
                        for (String pathVideo : eventUpdateListVideo.getLstPathVideo()) {
                            if (lstPathAllVideo.get(i).getPathVideo().equals(pathVideo)) {
                                switch (eventUpdateListVideo.getTypeUpdate()) {
                                    case 206:
                                        lstPathAllVideo.remove(i);
                                        Log.d("##", "lstVideo.remove 1");
                                        break;
                                    case 207:
                                        lstPathAllVideo.get(i).setChoose(false);
                                        // Each untick lowers countChoose, so it follows the rows
                                        // still chosen until onDestroyActionMode resets it to 0.
                                        countChoose--;
                                        break;
                                }
                            }
                        }
                    }
                }
                if (itemVideoLibraryAdapter != null) {
                    itemVideoLibraryAdapter.notifyDataSetChanged();
                } else {
                    itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context, lstPathAllVideo, 0);
                    rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
                    rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
                    itemVideoLibraryAdapter.setOnClickButtonItem(HomeFragment.this);
                    rcvLstVideo.scrollToPosition(0);
                }
            }
        Log.d("##","checkShowTvEmpty checkUpdateLstVideo");
            checkShowTvEmpty();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkUpdateCount(EventUpdCountVideoInHome eventUpdCountVideoInHome) {
        Log.d("##", "checkUpdateCount " + eventUpdCountVideoInHome.getVideoPath());
        if (eventUpdCountVideoInHome != null) {
            // Cleared for any event, which also stops a running scan or thumbnail pass at its next
            // check.
            isLoading = false;
            if (eventUpdCountVideoInHome.getTypeListVideo() == 200) {
                for (int i = 0; i < lstPathAllVideo.size(); i++) {
                    if (lstPathAllVideo.get(i).getPathVideo().equals(eventUpdCountVideoInHome.getVideoPath())) {
                        lstPathAllVideo.remove(i);
                        Log.d("##", "lstPathAllVideo.remove 2");
                        if (itemVideoLibraryAdapter != null) {
                            itemVideoLibraryAdapter.notifyDataSetChanged();
                        }
                        checkShowTvEmpty();
                        return;
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void checkReloadFile(EventReloadFileEdit eventReloadFileEdit) {
        Log.d("##", "checkReloadFile " + (eventReloadFileEdit != null));
        if (eventReloadFileEdit != null
                && eventReloadFileEdit.isReload()) {

            // The sticky event is removed after starting the scan so it is not delivered again on
            // the next registration; it stays if the list has not been made yet.
            if (lstPathAllVideo != null) {
                // Setting the flag to false first lets any scan still running return early before
                // the new one starts.
                isLoading = false;
                getVideoData();
                EventBus.getDefault().removeStickyEvent(eventReloadFileEdit);
            }
        }else{
            // Events that ask for no reload are dropped too.
            EventBus.getDefault().removeStickyEvent(eventReloadFileEdit);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void checkReloadFile(EventReloadFile eventReloadFile) {
        Log.d("##", "checkReloadFile TranferReloadFile");
        if (eventReloadFile != null) {
            if (eventReloadFile.isReload() && eventReloadFile.getTypeMedia() == 1301) {
                isLoading = false;
                getVideoData();
            }
            EventBus.getDefault().removeStickyEvent(eventReloadFile);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The bar is finished before unregistering, because onDestroyActionMode posts an update
        // that this fragment must still receive.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        EventBus.getDefault().unregister(this);

        Log.d("##", "onDestroyView Home");
    }

    /**
     * Scans the record and edit folders, queues unusable files for deletion and sorts the result
     * newest first. The adapter reads lstPathAllVideo on the main thread, so the scan fills its
     * own list, which replaces the contents of lstPathAllVideo in onPostExecute.
     */
    class GetAllVideoTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled only on the background thread and read only after it ends, in onPostExecute.
         */
        private final ArrayList<ItemVideo> lstScan = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Cleared on the main thread; the list stays empty until the scan is done.
            lstPathAllVideo.clear();
            // The selection list is cleared too because its paths would not match the new rows.
            lstVideoChoose.clear();
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Marks the scan as running; it stays true when the scan ends, which lets the
            // thumbnail pass run.
            isLoading = true;
            count = 0;
            String folderRecord = SharedPreferenceUtils.getFolder(context, SharedPreferenceUtils.TYPE_FOLDER_RECORDER);
            File rootRecord = new File(folderRecord);
            // listFiles returns null when the path is not a readable directory.
            final File[] lstFileRecord = rootRecord.listFiles();

            String folderEdit = SharedPreferenceUtils.getFolder(context, SharedPreferenceUtils.TYPE_FOLDER_EDIT_VIDEO);
            File rootEdit = new File(folderEdit);
            final File[] lstFileEdit = rootEdit.listFiles();

            // Without a record folder the scan stops with an empty result, and onPostExecute still
            // runs and shows the empty list.
            if (lstFileRecord == null) {
                return null;
            }

            int countRecord = lstFileRecord.length;
            int countEdit = lstFileEdit != null ? lstFileEdit.length : 0;

            Log.d("##", "getListVideo file " + countRecord + " " + countEdit);
            // files that are too small or have no readable duration get deleted
            ArrayList<String> lstNotVideoError = new ArrayList<>();
            // Progress is published once every countIndexSet videos; for example 60 files give 3,
            // so after the 3rd, 6th and 9th video, and once more when the folder is done.
            int countIndexSet = 1;
            if (lstFileRecord != null) {
                if (countRecord > 200) {
                    countIndexSet = 5;
                } else if (countRecord > 100) {
                    countIndexSet = 4;
                } else if (countRecord > 50) {
                    countIndexSet = 3;
                } else if (countRecord > 25) {
                    countIndexSet = 2;
                } else {
                    countIndexSet = 1;
                }
                int countVideo = 0;
                for (File file : lstFileRecord) {
                    if (!isLoading) {
                        return null;
                    }
                    // Names are appended directly to the folder string, so it must already end
                    // with a separator.
                    String path = folderRecord + file.getName();
                    long date = file.lastModified();
                    // Files of 100000 bytes or less are queued for deletion without being opened.
                    if (file.length() > 100000) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(path);
                            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            // Checked again after the slow metadata read so a cancelled scan stops
                            // soon.
                            if (!isLoading) {
                                return null;
                            }
                            // A file with no readable duration is queued for deletion even if it
                            // is not an .mp4, since this check comes before the extension check.
                            if (time == null) {
                                lstNotVideoError.add(path);
                                continue;
                            }
                            // Files with a duration but without .mp4 in the path are skipped and
                            // kept.
                            if (!path.contains(".mp4")) {
                                continue;
                            }
                            countVideo++;
                            lstScan.add(new ItemVideo(path, ItemVideo.TYPE_STOP, date));
                            if (countVideo % countIndexSet == 0) {
                                publishProgress();
                            }
                        } catch (RuntimeException e) {
                            lstNotVideoError.add(path);
                        } finally {
                            try {
                                // Runs whatever happened above, so each retriever is released.
                                retriever.release();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        lstNotVideoError.add(path);
                    }
                }
                publishProgress();
            }

            if (lstFileEdit != null) {
                if (countEdit > 200) {
                    countIndexSet = 5;
                } else if (countEdit > 100) {
                    countIndexSet = 4;
                } else if (countEdit > 50) {
                    countIndexSet = 3;
                } else if (countEdit > 25) {
                    countIndexSet = 2;
                } else {
                    countIndexSet = 1;
                }
                int countVideo = 0;
                for (File file : lstFileEdit) {
                    if (!isLoading) {
                        return null;
                    }
                    String path = folderEdit + file.getName();
                    long date = file.lastModified();
                    // Edited files are not opened for metadata; only their size and extension are
                    // checked.
                    if (file.length() > 100000) {
                        if (!path.contains(".mp4")) {
                            continue;
                        }
                        countVideo++;
                        lstScan.add(new ItemVideo(path, ItemVideo.TYPE_STOP, date));
                        if (countVideo % countIndexSet == 0) {
                            publishProgress();
                        }
                    } else {
                        lstNotVideoError.add(path);
                    }
                }
                publishProgress();
            }

            // Deletes the queued files from this background thread with no listener, so the list
            // is not told about them; they were never added to lstScan.
            if (!lstNotVideoError.isEmpty()) {
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                BaseAction.deleteBA(context, null, lstNotVideoError);
            }


            // Sorted before returning so the main thread receives the final order.
            sortList(lstScan);
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared again, as an earlier scan that was cut short may have filled it meanwhile.
            lstPathAllVideo.clear();
            lstPathAllVideo.addAll(lstScan);
            Log.d("##", "getListVideo Done " + lstPathAllVideo.size());
            if (itemVideoLibraryAdapter != null) {
                itemVideoLibraryAdapter.notifyDataSetChanged();
            } else {
                itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context, lstPathAllVideo, 0);
                rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
                rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
                itemVideoLibraryAdapter.setOnClickButtonItem(HomeFragment.this);
                rcvLstVideo.scrollToPosition(0);
            }
            checkShowTvEmpty();
            // Started only after the rows are in place, because the thumbnail task copies
            // lstPathAllVideo when it is created.
            new GetThumbNailTask().execute();
        }
    }

    /**
     * Fills in the thumbnails of a copy of the list taken on the main thread, so a row removed
     * meanwhile does not disturb the loop.
     */
    class GetThumbNailTask extends AsyncTask<Void, Void, Void> {
        /**
         * Created in onPostExecute on the main thread; the copy holds the same ItemVideo objects,
         * so a bitmap set here shows in the adapter's rows.
         */
        private final ArrayList<ItemVideo> lstThumb = new ArrayList<>(lstPathAllVideo);

        @Override
        public Void doInBackground(Void... voids) {
            Log.d("##", "GetThumbNailTask doInBackground");
            int countThumb = 0;
            boolean[] isEndRecord = {false};
            boolean[] isEndEdit = {false};
            // Arrays of one element hold these values.
            int[] countIndexSet = {1};
            // Size taken once at the start: the full scanned list.
            final int sizeThumb = lstThumb.size();

            // Same cadence as the scan: for example 120 rows give 4, so progress is published
            // after every fourth thumbnail made.
            if (sizeThumb > 200) {
                countIndexSet[0] = 5;
            } else if (sizeThumb > 100) {
                countIndexSet[0] = 4;
            } else if (sizeThumb > 50) {
                countIndexSet[0] = 3;
            } else if (sizeThumb > 25) {
                countIndexSet[0] = 2;
            } else {
                countIndexSet[0] = 1;
            }
            for (ItemVideo itemVideo : lstThumb) {
                if (!isLoading) {
                    return null;
                }
                // Rows that already have a bitmap are skipped, so a rerun only makes the missing
                // ones.
                if (itemVideo.getBitmap() == null) {
                    countThumb++;
                    // Returns null when no frame can be taken; the null is stored and the row is
                    // tried again on the next pass.
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(itemVideo.getPathVideo(), MediaStore.Images.Thumbnails.MINI_KIND);
                    if (!isLoading) {
                        return null;
                    }
                    try {
                        itemVideo.setBitmap(bitmap);
                    } catch (IndexOutOfBoundsException e) {

                    }
                    if (countThumb % countIndexSet[0] == 0) {
                        publishProgress();
                    }
                }


            }
            if (isEndRecord[0] && isEndEdit[0]) {
                isLoading = false;
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (itemVideoLibraryAdapter != null) {
                itemVideoLibraryAdapter.notifyDataSetChanged();
            } else {
                itemVideoLibraryAdapter = new ItemVideoLibraryAdapter(context, lstPathAllVideo, 0);
                rcvLstVideo.setLayoutManager(new LinearLayoutManager(context));
                rcvLstVideo.setAdapter(itemVideoLibraryAdapter);
                itemVideoLibraryAdapter.setOnClickButtonItem(HomeFragment.this);
                rcvLstVideo.scrollToPosition(0);
            }
        }
    }


}
