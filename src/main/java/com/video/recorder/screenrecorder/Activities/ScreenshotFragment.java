/*
 * Shows the images of the capture folder in a grid and lets the user open one or choose several to
 * delete or share. onCreateView must run first: it sets context and rootView, then init builds the
 * grid, wires tap and long-press handlers and starts a GetListFileTask that reads the folder off
 * the main thread and fills lstImage. lstImage, typeClick, breakClick and mActionMode are shared
 * by the grid listeners, the action mode callback and the task, and all of them run on the main
 * thread except doInBackground. A sticky EventReloadFile received through EventBus reloads the
 * list, and an EventItemSelect posted on open lets the viewer remove an entry by index.
 */
package com.video.recorder.screenrecorder.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;

import com.video.recorder.screenrecorder.Floatingview.AppUtils;
import com.video.recorder.screenrecorder.Floatingview.BaseAction;
import com.video.recorder.screenrecorder.Floatingview.DialogUtils;
import com.video.recorder.screenrecorder.Floatingview.ItemImage;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.Model.DeleteMediaSuccess;
import com.video.recorder.screenrecorder.Model.EventItemSelect;
import com.video.recorder.screenrecorder.Model.EventReloadFile;
import com.video.recorder.screenrecorder.Model.IReloadFileDelete;
import com.video.recorder.screenrecorder.Model.ItemImageClick;
import com.video.recorder.screenrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreenshotFragment extends Fragment implements View.OnClickListener, ItemImageClick {
    /**
     * Values of typeClick: in TYPE_VIEW a tap opens the viewer, in TYPE_CHOOSE a tap toggles the
     * item's chosen state.
     */
    private static final int TYPE_VIEW = 0;
    private static final int TYPE_CHOOSE = 1;

    /**
     * Display width in pixels, set in init; divided by countGridView it gives each item's size,
     * e.g. 1080 / 2 = 540.
     */
    public int WIDTH_SCREEN = 0;
    public MainActivity context;
    public ArrayList<ItemImage> lstImage;
    public ItemImageAdapter itemImageAdapter;
    public GridView gridView;
    public TextView tvEmpty;
    /**
     * Raised by every long press and reset to 0 when choosing ends; while it is 1, a tap on a
     * chosen item only raises it to 2 instead of unchoosing the item.
     */
    public int breakClick = 0;
    /**
     * Column count of the grid, also the divisor for item width.
     */
    public int countGridView = 2;
    /**
     * Set true once a tap in view mode has started the viewer.
     */
    public boolean isClickView = false;
    public int typeClick;
    private double lastPosition = 0;
    private float lastYLocationTouch = -1;
    private View rootView;
    /**
     * Slot i - 1 holds WIDTH_SCREEN / i for 1 to 5 columns, e.g. a width of 1080 gives 1080, 540,
     * 360, 270 and 216.
     */
    private int[] lstSizeItem = new int[5];

    /**
     * Non-null only while the contextual bar is shown; started by the first choice and set back to
     * null in onDestroyActionMode.
     */
    public ActionMode mActionMode;
    public ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_menu_screenshot, menu);
            // setStatusBarColor exists only from Lollipop on, so older devices keep their bar
            // colour while choosing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark_Red));
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // The chosen paths are gathered before the dialog so the count in its message
                    // matches the files that will be deleted.
                    final ArrayList<String> lstFile = new ArrayList<>();
                    for (ItemImage image : lstImage) {

                        if (image.isStatusChoose()) {
                            lstFile.add(image.getPathImage());
                        }
                    }

                    DialogUtils.OnResultClickDialog onResultClickDialog = new DialogUtils.OnResultClickDialog() {
                        @Override
                        public void onResultOk() {

                            // Called by BaseAction.deleteBA with the outcome, how many files went
                            // and their paths.
                            DeleteMediaSuccess listener = new DeleteMediaSuccess() {
                                @Override
                                public void deleteSuccess(boolean result, int count, ArrayList<String> lstFileDelete) {
                                    if (result) {
                                        typeClick = TYPE_VIEW;
                                        breakClick = 0;

                                        // Finishing the mode runs onDestroyActionMode, which
                                        // unchooses every item and resets the click state.
                                        actionMode.finish();
                                    }

                                    Toast.makeText(context, getString(R.string.delete_success_multi, count), Toast.LENGTH_SHORT).show();

                                    // Drops entries whose path is among the deleted ones, so the
                                    // grid no longer shows files that are gone.
                                    for (int j = 0; j < lstImage.size(); j++) {
                                        for (String pathDeleted : lstFileDelete) {
                                            if (lstImage.get(j).getPathImage().equals(pathDeleted)) {
                                                lstImage.remove(j);
                                            }
                                        }

                                    }

                                    // A fresh adapter over the same list is set so the grid
                                    // redraws from the shortened list.
                                    itemImageAdapter = new ItemImageAdapter(context, lstImage, ScreenshotFragment.this);
                                    gridView.setAdapter(itemImageAdapter);

                                    if (lstImage.isEmpty()) {
                                        tvEmpty.setVisibility(View.VISIBLE);
                                    } else {
                                        tvEmpty.setVisibility(View.GONE);
                                    }
                                }
                            };

                            // Installs a StrictMode VM policy with no checks enabled, replacing
                            // any earlier VM policy before the files are handed on.
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                            BaseAction.deleteBA(context, listener, lstFile);
                        }

                        @Override
                        public void onResultCancel() {

                        }
                    };

                    // Nothing is deleted until the user confirms; cancelling keeps the selection
                    // and the action mode.
                    DialogUtils.showAlertDialogConfirm(context, getString(R.string.delete_image_multi, lstFile.size()), getString(R.string.yes), getString(R.string.no), onResultClickDialog, false);
                    return true;
                case R.id.menu_share:
                    ArrayList<String> lstFileShare = new ArrayList<>();
                    for (ItemImage image : lstImage) {
                        if (image.isStatusChoose()) {
                            lstFileShare.add(image.getPathImage());
                        }
                    }
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

                    // Shares only the chosen paths; the choice stays active afterwards.
                    BaseAction.shareBA(context, 101, lstFileShare, false);
                    return true;

                case R.id.menu_merge:
                    // Merge only ends choose mode here.
                    actionMode.finish();
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Restores the status bar: white when AppUtils.isAndroid23 holds, otherwise
            // transparent on Lollipop and later.
            if (AppUtils.isAndroid23()) {
                context.getWindow().setStatusBarColor(getResources().getColor(android.R.color.white));
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    context.getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
                }
            }

            mActionMode = null;

            // Clearing every chosen flag here means any way of leaving the mode (back, delete,
            // reload, view destroyed) leaves no stale choices behind.
            for (ItemImage image : lstImage) {
                image.setStatusChoose(false);
            }
            typeClick = TYPE_VIEW;
            breakClick = 0;

            if (itemImageAdapter != null) {
                itemImageAdapter.notifyDataSetChanged();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a MainActivity or this cast throws; the field is later used by the
        // callbacks, the dialogs and the task.
        context = ((MainActivity) getActivity());
        rootView = inflater.inflate(R.layout.fragment_screenshots, container, false);
        // init needs rootView and context, so it runs after both are set.
        init();

        // Registering after init matters because a pending sticky EventReloadFile is delivered at
        // once on registration and needs lstImage and the adapter to exist.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    private void init() {
        typeClick = TYPE_VIEW;


        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getSize(point);
        WIDTH_SCREEN = point.x;

        // Precomputes item widths for one to five columns from the screen width.
        for (int i = 1; i <= 5; i++) {
            lstSizeItem[i - 1] = WIDTH_SCREEN / i;
        }

        gridView = rootView.findViewById(R.id.gridViewLibraryImage);
        tvEmpty = rootView.findViewById(R.id.tvEmptyLibraryImage);

        // Hidden until the folder read decides whether anything was found.
        tvEmpty.setVisibility(View.GONE);

        lstImage = new ArrayList<>();
        itemImageAdapter = new ItemImageAdapter(context, lstImage, this);
        gridView.setAdapter(itemImageAdapter);
        gridView.setNumColumns(countGridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ItemImage itemImage = lstImage.get(position);

                if (typeClick == TYPE_VIEW) {
                    // The sticky event carries the tapped position and a callback that removes
                    // that index from lstImage; indexes at or past the end are ignored, so a list
                    // that shrank meanwhile is left alone.
                    EventBus.getDefault().postSticky(new EventItemSelect(new IReloadFileDelete() {
                        @Override
                        public void reload(int index) {
                            if (lstImage == null) {
                                return;
                            }

                            if (index >= lstImage.size()) {
                                return;
                            }
                            lstImage.remove(index);

                            if (itemImageAdapter != null) {
                                itemImageAdapter.notifyDataSetChanged();
                            }
                        }
                    }, position));

                    Intent intent = new Intent(context, ViewImage.class);
                    // NEW_TASK and CLEAR_TOP are set so the viewer starts in a new task and reuses
                    // any instance already on top of the stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setData(Uri.parse(itemImage.getPathImage()));
                    startActivity(intent);

                    isClickView = true;
                } else {
                    if (itemImage.isStatusChoose()) {
                        Log.d("##", "onItemClick: " + breakClick);

                        // The click that may follow the long press that began choosing lands here
                        // with breakClick at 1, so the item just chosen stays chosen.
                        if (breakClick == 1) {
                            breakClick++;
                        } else {
                            itemImage.setStatusChoose(false);
                            int count = countSelect();
                            // Unchoosing the last item ends the action mode and returns to view
                            // mode.
                            if (count == 0) {
                                Log.d("##", "onItemClick: ");
                                if (mActionMode != null) {
                                    mActionMode.finish();
                                }

                                typeClick = TYPE_VIEW;
                            } else {
                                if (mActionMode != null) {
                                    mActionMode.setTitle(getString(R.string.number_image_selected, count));
                                }
                            }
                        }
                    } else {
                        itemImage.setStatusChoose(true);
                        int count = countSelect();

                        // The first choice starts the action mode unless one is already running;
                        // later choices only retitle it, e.g. "3 selected" style text from
                        // number_image_selected.
                        if (count == 1) {
                            if (mActionMode == null) {
                                mActionMode = context.startSupportActionMode(mActionModeCallback);
                            }
                            mActionMode.setTitle(getString(R.string.number_image_selected, count));
                        } else {
                            if (mActionMode != null) {
                                mActionMode.setTitle(getString(R.string.number_image_selected, count));
                            }
                        }
                    }

                    if (itemImageAdapter != null) {
                        itemImageAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning false below leaves the long press unconsumed, so the grid may also
                // deliver a click on release; this count lets that click pass without undoing the
                // choice.
                breakClick++;

                Log.d("##", "onItemLongClick: ");
                // In view mode a long press switches to choose mode with the pressed item chosen
                // and the action mode titled with a count of 1.
                if (typeClick == TYPE_VIEW) {
                    typeClick = TYPE_CHOOSE;
                    lstImage.get(position).setStatusChoose(true);

                    int count = countSelect();
                    if (mActionMode == null) {
                        mActionMode = context.startSupportActionMode(mActionModeCallback);
                    }

                    mActionMode.setTitle(getString(R.string.number_image_selected, count));

                    if (itemImageAdapter != null) {
                        itemImageAdapter.notifyDataSetChanged();
                    }
                } else {
                    // Once already choosing, a long press opens the viewer the same way a tap does
                    // in view mode.
                    EventBus.getDefault().postSticky(new EventItemSelect(new IReloadFileDelete() {
                        @Override
                        public void reload(int index) {
                            if (lstImage == null) {
                                return;
                            }

                            if (index >= lstImage.size()) {
                                return;
                            }
                            lstImage.remove(index);

                            if (itemImageAdapter != null) {
                                itemImageAdapter.notifyDataSetChanged();
                            }
                        }
                    }, position));

                    Intent intent = new Intent(context, ViewImage.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setData(Uri.parse(lstImage.get(position).getPathImage()));
                    startActivity(intent);
                }
                return false;
            }
        });

        // The list was just created empty in this method; the task below fills it.
        if (lstImage != null) {
            lstImage.clear();
        }

        new GetListFileTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sorts in place, descending by the decimal text of getTimeCreate; for timestamps of equal
     * digit count this puts the most recently modified file first.
     */
    public void sapXepList(List<ItemImage> lstImage) {
        Collections.sort(lstImage, new Comparator<ItemImage>() {
            @Override
            public int compare(ItemImage o1, ItemImage o2) {
                return String.valueOf(o2.getTimeCreate()).compareTo(String.valueOf(o1.getTimeCreate()));
            }
        });
    }

    @Override
    public void onItemImageClick(ItemImage itemImage) {

    }

    @Override
    public void onItemImageLongClick(ItemImage itemImage) {

    }

    /**
     * Walks the whole list each call, so the count always matches the flags after any toggle or
     * removal.
     */
    public int countSelect() {
        int count = 0;
        for (ItemImage image : lstImage) {
            if (image.isStatusChoose()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Sticky and on the main thread, so an event posted before this fragment registered is still
     * seen and the reload touches the grid safely.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void checkReloadFile(EventReloadFile event) {
        if (event == null) {
            return;
        }

        Log.d("##", "checkReloadFile type = " + event.getTypeMedia());
        // Only a reload request with typeMedia 1300 reloads this grid; other events are just
        // consumed.
        if (event.isReload() && event.getTypeMedia() == 1300) {
            new GetListFileTask().execute();
        }

        // Removing the sticky event keeps it from firing again on the next registration.
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The action mode is ended before unregistering so its callback still finds the list and
        // adapter intact.
        if (mActionMode != null) {
            mActionMode.finish();
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * The grid reads lstImage on the main thread, so the folder is read into a list of the task's
     * own, which replaces the contents of lstImage in onPostExecute.
     */
    private class GetListFileTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled only by doInBackground and read only after it finishes in onPostExecute, so the
         * grid never sees a half-filled list.
         */
        private final ArrayList<ItemImage> lstFound = new ArrayList<>();

        @Override
        public Boolean doInBackground(Void... voids) {
            // File names are appended to this path directly, so the stored folder path must end
            // with a separator for pathImage to be valid.
            String path = SharedPreferenceUtils.getFolder(context, SharedPreferenceUtils.TYPE_FOLDER_CAPTURE);
            File folder = new File(path);

            File[] files = folder.listFiles();
            // listFiles returns null when the folder is missing or unreadable; both that and an
            // empty folder yield false, and onPostExecute then shows the empty text.
            if (files == null || files.length == 0) {
                return false;
            }

            for (int i = 0; i < files.length; i++) {
                String pathImage = path + files[i].getName();
                long timeCreate = files[i].lastModified();
                // Each item gets the width of one column, e.g. 1080 / 2 = 540, and starts unchosen
                // with its last-modified time for sorting.
                ItemImage itemImage = new ItemImage(pathImage, false, WIDTH_SCREEN / countGridView, 0L, timeCreate);

                lstFound.add(itemImage);

                if (itemImageAdapter != null) {
                    // Each found file triggers a grid refresh on the main thread while loading;
                    // the new files show once onPostExecute puts them in lstImage.
                    publishProgress();
                }
            }

            // Sorting happens off the main thread, before the list is handed over.
            sapXepList(lstFound);
            return true;
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (itemImageAdapter != null) {
                itemImageAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Replacing the contents in place keeps the adapter's reference to lstImage valid; on
            // a false result lstFound is empty, so the grid is cleared.
            lstImage.clear();
            lstImage.addAll(lstFound);
            Log.d("##", "GetListFileTask " + lstImage.size() + " " + aBoolean);
            // Every branch ends the action mode, because choices made on the old list no longer
            // match the new entries.
            if (aBoolean) {
                if (itemImageAdapter != null) {
                    itemImageAdapter.notifyDataSetChanged();
                }

                if (lstImage.isEmpty()) {
                    tvEmpty.setVisibility(View.VISIBLE);

                    if (mActionMode != null) {
                        mActionMode.finish();
                    }

                } else {
                    tvEmpty.setVisibility(View.GONE);

                    if (mActionMode != null) {
                        mActionMode.finish();
                    }
                }
            } else {
                tvEmpty.setVisibility(View.VISIBLE);

                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        }
    }
}
