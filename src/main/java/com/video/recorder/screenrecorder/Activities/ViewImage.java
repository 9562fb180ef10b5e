/*
 * Full-screen viewer for one screenshot with share and delete buttons. onCreate takes the intent
 * data's path into a one-element list that both actions use, and init decodes the image into the
 * view. While started, the activity is registered on the EventBus, so the grid's sticky
 * EventItemSelect hands it a reload callback and a tile index. After a confirmed delete of the
 * file succeeds, the callback gets that index and the screen closes.
 */
package com.video.recorder.screenrecorder.Activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.video.recorder.screenrecorder.Floatingview.BaseAction;
import com.video.recorder.screenrecorder.Floatingview.DialogUtils;
import com.video.recorder.screenrecorder.Model.DeleteMediaSuccess;
import com.video.recorder.screenrecorder.Model.EventItemSelect;
import com.video.recorder.screenrecorder.Model.IReloadFileDelete;
import com.video.recorder.screenrecorder.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the screenshot whose path is the intent's data, with share and delete. When it was opened
 * from the grid, a delete hands the grid its index so the tile goes too.
 */
public class ViewImage extends BaseActivity {
    /**
     * Stays empty when the intent has no data; the list below then stays empty and both buttons do
     * nothing.
     */
    private String pathImage = "";
    /**
     * The one path, in the list form that shareBA and deleteBA take.
     */
    private final ArrayList<String> tempListPath = new ArrayList<>();
    public IReloadFileDelete iReloadFileDelete;
    /**
     * Stays -1 until the sticky event arrives; -1 means there is no grid tile to remove.
     */
    public int indexImage = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        if (getIntent() != null && getIntent().getData() != null) {
            pathImage = getIntent().getData().getPath();
            tempListPath.add(pathImage);
        }
        init();
    }

    @Override
    public void init() {
        ImageView imageView = findViewById(R.id.imgViewImage);
        imageView.setImageBitmap(BitmapFactory.decodeFile(pathImage));
        findViewById(R.id.btnShareViewImage).setOnClickListener(this);
        findViewById(R.id.btnDeleteViewImage).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here delivers at once any sticky EventItemSelect that was already posted.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, so a stopped screen receives no events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Nothing to share or delete when onCreate found no path.
        if (tempListPath.isEmpty()) {
            return;
        }
        // Replaces the process-wide VM policy with one built with no detections, so no VM
        // violations are reported from here on.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        if (v.getId() == R.id.btnShareViewImage) {
            // Called from an activity, so the chooser opens in this task; one path means a single
            // ACTION_SEND.
            BaseAction.shareBA(this, 101, tempListPath, false);
        } else if (v.getId() == R.id.btnDeleteViewImage) {
            DialogUtils.showAlertDialogConfirm(this, getString(R.string.delete_one_dialog_title), getString(R.string.yes), getString(R.string.no), new DialogUtils.OnResultClickDialog() {
                @Override
                public void onResultOk() {
                    BaseAction.deleteBA(ViewImage.this, new DeleteMediaSuccess() {
                        @Override
                        public void deleteSuccess(boolean success, int count, ArrayList<String> lstPathDeleted) {
                            // success is true only when every listed path was deleted, which here
                            // is the single file.
                            if (success) {
                                Toast.makeText(ViewImage.this, getString(R.string.delete_success_multi, count), Toast.LENGTH_SHORT).show();
                                // Only a screen opened from the grid has an index. The grid is
                                // told before finish so that it drops the tile.
                                if (indexImage != -1) {
                                    iReloadFileDelete.reload(indexImage);
                                }
                                finish();
                            } else {
                                Toast.makeText(ViewImage.this, getString(R.string.delete_failed, count), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, tempListPath);
                }

                @Override
                public void onResultCancel() {
                }
            }, false);
        }
    }

    /**
     * Sticky, so the grid's callback and index posted before this screen started still arrive;
     * removed once read so the next screen does not get them.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getInterface(EventItemSelect eventItemSelect) {
        iReloadFileDelete = eventItemSelect.getiReloadFileDelete();
        indexImage = eventItemSelect.getIndex();
        EventBus.getDefault().removeStickyEvent(eventItemSelect);
    }
}
