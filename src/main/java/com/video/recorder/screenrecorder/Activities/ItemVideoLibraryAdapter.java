/*
 * Shows a list of video files as RecyclerView rows. Each row shows the file name (the last path
 * segment), the size in megabytes truncated to two decimals, the duration read with
 * MediaMetadataRetriever, an optional thumbnail bitmap and a mark that shows whether the row is
 * chosen. Each row's overflow menu can rename the file in place with ".mp4" appended, open
 * VideoTrimActivity for it, share it through BaseAction, or pass a delete request to the listener.
 * Taps and long presses drive a multi-select mode kept in the adapter-wide fields isChoose and
 * count. setOnClickButtonItem must be called before any tap, long press or delete pick reaches a
 * row.
 */
package com.video.recorder.screenrecorder.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.video.recorder.screenrecorder.Floatingview.AppUtils;
import com.video.recorder.screenrecorder.Floatingview.BaseAction;
import com.video.recorder.screenrecorder.Floatingview.DialogUtils;
import com.video.recorder.screenrecorder.Model.EventReloadFile;
import com.video.recorder.screenrecorder.Model.ItemVideo;
import com.video.recorder.screenrecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class ItemVideoLibraryAdapter extends RecyclerView.Adapter<ItemVideoLibraryAdapter.ItemVideoHolder> {
    public Context context;

    private LayoutInflater inflater;
    /**
     * The adapter keeps the caller's list object, not a copy. Each ItemVideo holds the chosen flag
     * that rows both read and toggle.
     */
    public ArrayList<ItemVideo> lstVideo;
    /**
     * Passed unchanged to every listener callback, so one receiver can tell which list a call came
     * from.
     */
    public int typeListVideoFile;

    /**
     * Callbacks for row actions, each given the row position, the file path and typeListVideoFile.
     * Of the button constants, only TYPE_BUTTON_DELETE is sent in this adapter.
     */
    public static interface OnClickButtonItem {
        public static final int TYPE_BUTTON_EDIT = 0xb5;
        public static final int TYPE_BUTTON_SHARE = 0xb4;
        public static final int TYPE_BUTTON_DELETE = 0xb6;

        void clickButton(int typeButton, int position, String pathVideo, int typeListVideoFile);

        void clickItem(int position, String pathVideo, int typeListVideoFile);

        void longClick(int position, String pathVideo, int typeListVideoFile);

        void clickView(int position, String pathVideo, int typeListVideoFile);
    }


    public OnClickButtonItem onClickButtonItem;
    /**
     * The number of rows chosen through taps and long presses. A tap that brings it back to zero
     * ends choose mode.
     */
    int count = 0;
    /**
     * Choose mode. A long press turns it on; while it is on, a tap toggles a row instead of only
     * reporting it.
     */
    public boolean isChoose = false;

    public ItemVideoLibraryAdapter(Context context, ArrayList<ItemVideo> lstVideo, int typeListVideoFile) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.lstVideo = lstVideo;
        this.typeListVideoFile = typeListVideoFile;
    }

    @Override
    public ItemVideoHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The holder's
        // constructor looks up the row's views once.
        return new ItemVideoHolder(inflater.inflate(R.layout.item_video_select_library, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemVideoHolder holder, final int position) {
        // A path with no "/" gives a single segment, so the whole path becomes the name. splitPath
        // is reused by rename to rebuild the folder.
        String[] splitPath = lstVideo.get(position).getPathVideo().split("/");
        final String oldName = splitPath[splitPath.length - 1];
        holder.tvVideoName.setText(oldName);

        File fileCurrent = new File(lstVideo.get(position).getPathVideo());
        // File.length() returns 0 for a missing file, so such a row shows 0.0.
        float sizeMb = fileCurrent.length() / 1024f / 1024f;
        // Whole megabytes. For example, 1,600,000 bytes is about 1.5259 MB, so wholeMb = 1,
        // (int)(152.59) - 100 = 52, and sizeMbTruncated shows as 1.52.
        int wholeMb = (int) sizeMb;
        // size in MB, truncated to two decimals
        float sizeMbTruncated = wholeMb + ((int) (sizeMb * 100) - wholeMb * 100) / 100f;
        holder.tvVideoSize.setText(context.getString(R.string.size_video, String.valueOf(sizeMbTruncated)));

        // An unreadable or corrupt file throws IllegalArgumentException or RuntimeException. That
        // leaves the empty string, so the row shows 00:00; a file with no duration key returns
        // null and also shows 00:00.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Starts as "" rather than null, so a failed read can be told apart from a file with no
        // duration key.
        String stimeInMillisec = "";
        try {
            retriever.setDataSource(lstVideo.get(position).getPathVideo());
            stimeInMillisec = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Release has its own try, so the retriever is freed whether or not extraction threw.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (stimeInMillisec == null) {
            holder.valueTimeVitaul.setText("00:00");
        } else {
            if (!stimeInMillisec.equals("")) {
                // The duration is in milliseconds. Integer division truncates it to whole seconds,
                // so 65,999 ms becomes 65.
                long timeInMilis = Long.parseLong(stimeInMillisec);
                holder.valueTimeVitaul.setText(AppUtils.changeCountTimeToString((int) (timeInMilis / 1000)));
            }else {
                holder.valueTimeVitaul.setText("00:00");
            }
        }

        if (lstVideo.get(position).getBitmap() != null) {
            holder.imgThumnail.setImageBitmap(lstVideo.get(position).getBitmap());
        }

        if (lstVideo.get(position).isChoose()) {
            holder.imgIsChoose.setVisibility(View.VISIBLE);
        } else {
            holder.imgIsChoose.setVisibility(View.GONE);
        }

        // A one-element list, because the share call takes a list of paths.
        ArrayList<String> paths = new ArrayList<>();
        paths.add(lstVideo.get(position).getPathVideo());

        // The id check is there because this listener reacts only to the row's overflow button.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btnMenuItemVideo) {
                    PopupMenu popup = new PopupMenu(context, holder.btnMore);
                    popup.getMenuInflater().inflate(R.menu.item_video_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_edit:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setItems(context.getResources().getStringArray(R.array.edit_choose), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Index 0 of the edit_choose array renames the file;
                                            // any other index opens the trim screen.
                                            if (which == 0) {
                                                DialogUtils.showAlertDialogEditText(context, context.getString(R.string.enter_video_name), context.getString(R.string.apply), context.getString(R.string.cancel), new DialogUtils.OnResultClickDialogText() {
                                                    @Override
                                                    public void onResultOk(DialogInterface dialog, String name) {
                                                        // An empty name only shows a toast, and the outer
                                                        // choice dialog is still dismissed after this.
                                                        if (name.length() == 0) {
                                                            Toast.makeText(context, context.getString(R.string.valid_name), Toast.LENGTH_LONG).show();
                                                        } else {
                                                            // The comparison uses the name as typed, before dots
                                                            // are removed and ".mp4" added. For "a.mp4", typing
                                                            // "a.mp4" just closes the dialog. Typing "a" becomes
                                                            // "a.mp4", which exists, so the name_exist toast is
                                                            // shown.
                                                            if (!oldName.equals(name)) {
                                                                String path = "";
                                                                try {
                                                                    // Rebuilds the folder from every segment but the
                                                                    // last, each followed by "/". "/sdcard/Movies/a.mp4"
                                                                    // splits into "", "sdcard", "Movies", "a.mp4" and
                                                                    // gives "/sdcard/Movies/".
                                                                    for (int i = 0; i < (splitPath.length - 1); i++) {
                                                                        path += splitPath[i];
                                                                        path += "/";
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    Toast.makeText(context, context.getString(R.string.rename_failed), Toast.LENGTH_LONG).show();
                                                                    dialog.dismiss();
                                                                    return;
                                                                }
                                                                // Every dot is removed before the extension is
                                                                // added, so "my.clip.v2" becomes "myclipv2.mp4".
                                                                name = name.replace(".", "");
                                                                name += ".mp4";
                                                                File file = new File(path + name);
                                                                // An existing target is refused first, so renameTo
                                                                // is never asked to replace another file.
                                                                if (file.exists()) {
                                                                    Toast.makeText(context, context.getString(R.string.name_exist), Toast.LENGTH_LONG).show();
                                                                } else if (!new File(path + oldName).renameTo(file)) {
                                                                    // For example, a "/" in the name points into a
                                                                    // folder that does not exist.
                                                                    Toast.makeText(context, context.getString(R.string.rename_failed), Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    Toast.makeText(context, context.getString(R.string.rename_success), Toast.LENGTH_LONG).show();
                                                                    // Tells EventBus subscribers to reload their file
                                                                    // lists after the name has changed on disk.
                                                                    EventBus.getDefault().post(new EventReloadFile(true, 1301));
                                                                    // Replaces the process's StrictMode VM policy with a
                                                                    // built policy that has no detections turned on.
                                                                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                                                                    dialog.dismiss();
                                                                }
                                                            } else {
                                                                dialog.dismiss();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onResultCancel() {

                                                    }
                                                }, false);
                                            } else {
                                                // The trim screen receives the path under "video"
                                                // and the duration in milliseconds under "info".
                                                Intent intent = new Intent(context, VideoTrimActivity.class);
                                                intent.putExtra("video", lstVideo.get(position).getPathVideo());
                                                intent.putExtra("info", getMediaDuration(Uri.parse(lstVideo.get(position).getPathVideo())));
                                                context.startActivity(intent);
                                            }
                                            // Runs after either choice. The rename dialog is a
                                            // separate dialog and stays open until its own result.
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                                    break;

                                case R.id.menu_share:
                                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                                    // Shares the single path collected in paths above.
                                    BaseAction.shareBA(context, 101, paths, false);
                                    break;

                                case R.id.menu_delete:
                                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                                    // Deleting is left to the listener. The adapter does not
                                    // change lstVideo or notify itself here.
                                    onClickButtonItem.clickButton(OnClickButtonItem.TYPE_BUTTON_DELETE, position, lstVideo.get(position).getPathVideo(), typeListVideoFile);
                                    break;
                            }
                            // Returns true for any menu item, so each pick counts as handled.
                            return true;
                        }
                    });
                    popup.show();

                }
            }
        };

        holder.btnMore.setOnClickListener(onClick);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            boolean[] loadingAds = {false, false};

            @Override
            public void onClick(View v) {
                Log.d("##", "onLongClick: 000__" + position);
                if (!loadingAds[0]) {
                    Log.d("##", "onLongClick: 111");
                    // Outside choose mode a tap only forwards to clickItem. In choose mode the
                    // row's flag, its mark and count are updated first, so the listener sees the
                    // new state.
                    if (isChoose) {
                        if (!lstVideo.get(position).isChoose()) {
                            lstVideo.get(position).setChoose(true);
                            count++;
                            holder.imgIsChoose.setVisibility(View.VISIBLE);
                        } else {
                            lstVideo.get(position).setChoose(false);
                            holder.imgIsChoose.setVisibility(View.GONE);
                            count--;
                        }
                        // Long-press row A (count 1), then tap A: count drops to 0 and choose mode
                        // ends.
                        if (count == 0) {
                            isChoose = false;
                        }
                    }
                    onClickButtonItem.clickItem(position, lstVideo.get(position).getPathVideo(), typeListVideoFile);
                }
            }
        });

        // A long press chooses the row and turns choose mode on; a row already chosen stays as it is.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!lstVideo.get(position).isChoose()) {
                    lstVideo.get(position).setChoose(true);
                    holder.imgIsChoose.setVisibility(View.VISIBLE);
                    count++;
                    isChoose = true;
                    onClickButtonItem.longClick(position, lstVideo.get(position).getPathVideo(), typeListVideoFile);
                }
                // Returning true consumes the long press, so the tap listener does not also fire
                // when the finger lifts.
                return true;
            }
        });


    }

    /**
     * Returns the length in milliseconds from MediaPlayer. It returns 0 when MediaPlayer.create
     * gives null, which makes the getDuration call throw the NullPointerException caught below.
     */
    public int getMediaDuration(Uri uriOfFile) {
        int duration = 0;
        try {
            MediaPlayer mp = MediaPlayer.create(context, uriOfFile);
            duration = mp.getDuration();
            mp.release();
        } catch (NullPointerException e) {
            // MediaPlayer.create returns null when the file cannot be opened
        }
        return duration;
    }

    /**
     * Must be set before any row is tapped, long-pressed or deleted, because those paths call the
     * listener without a null check.
     */
    public void setOnClickButtonItem(OnClickButtonItem onClickButtonItem) {
        this.onClickButtonItem = onClickButtonItem;
    }


    @Override
    public int getItemCount() {
        // Row count follows lstVideo directly, so any change to the list needs a matching notify
        // call.
        return lstVideo.size();
    }

    /**
     * Holds the row's views, looked up once per inflated row and reused across binds.
     */
    public class ItemVideoHolder extends RecyclerView.ViewHolder {
        TextView tvVideoName, tvVideoSize, valueTimeVitaul;
        ImageView imgIsChoose, imgThumnail;
        ImageView btnMore;

        public ItemVideoHolder(View itemView) {
            super(itemView);
            tvVideoName = itemView.findViewById(R.id.videoNameItemVideo);
            tvVideoSize = itemView.findViewById(R.id.videoSizeItemVideo);
            imgIsChoose = itemView.findViewById(R.id.imgChooseItemVideo);
            valueTimeVitaul = itemView.findViewById(R.id.tvSumTimeItemVideo);
            imgThumnail = itemView.findViewById(R.id.imgThumnail);
            btnMore = itemView.findViewById(R.id.btnMenuItemVideo);


        }
    }
}
