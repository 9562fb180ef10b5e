/*
 * Joins several MP4 files into one on a background thread and reports the outcome over EventBus.
 * The paths come in the first list passed to execute, and the output path is fixed in the
 * constructor from the transfer type. onPreExecute shows a non-cancelable wait dialog.
 * doInBackground parses each file with mp4parser, appends all sound tracks into one track and all
 * video tracks into another, writes the result and posts EventSuccessMergeVideo. onPostExecute has
 * the output scanned and, on success only, posts a sticky EventReloadFileEdit and closes the
 * dialog.
 */
package com.video.recorder.screenrecorder.Model;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.video.recorder.screenrecorder.Floatingview.SharedPreferenceUtils;
import com.video.recorder.screenrecorder.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MergeVideo extends AsyncTask<ArrayList<String>, Integer, String> {
    private Context context;
    private String filePath;
    private ProgressDialog progressDialog;
    private int typeTransfer;
    /**
     * Static, so every MergeVideo instance shares it; reset to true in onPreExecute and set false
     * on failure, it carries the outcome from the background thread to onPostExecute.
     */
    private static boolean status = true;

    public MergeVideo(Context context, boolean overlay, int typeTransfer) {
        this.context = context;
        this.typeTransfer = typeTransfer;
        progressDialog = new ProgressDialog(context);
        // With overlay set the dialog becomes a system overlay window; from Android O that must be
        // TYPE_APPLICATION_OVERLAY, since TYPE_SYSTEM_ALERT is deprecated for apps there.
        if (overlay) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            else
                progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        filePath = SharedPreferenceUtils.getFileName(context, typeTransfer);
        Log.d("##", "MergeVideo create " );
    }

    @Override
    public void onPreExecute() {
        status = true;
        progressDialog.show();
    }

    @Override
    public String doInBackground(ArrayList<String>... args) {
        try {
            Log.d("##", "MergeVideo doInBackground "+ args[0].size());
            // Only args[0] is read. Files are parsed in list order, and AppendTrack keeps that
            // order, so for paths [a, b] the output plays a then b.
            Movie[] inMovies = new Movie[args[0].size()];
            for (int i = 0; i < args[0].size(); i++) {
                inMovies[i] = MovieCreator.build(args[0].get(i));
            }
            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();
            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    // MP4 handler types: "soun" is audio and "vide" is video; tracks with any
                    // other handler are left out of the result.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }


            Movie result = new Movie();


            // If no input has sound the output is video only; if no input has either kind, the
            // movie has no tracks.
            if (audioTracks.size() > 0) {
                Track[] audio = new Track[audioTracks.size()];
                result.addTrack(new AppendTrack(audioTracks.toArray(audio)));
            }

            if (videoTracks.size() > 0) {
                Track[] vid = new Track[videoTracks.size()];
                result.addTrack(new AppendTrack(videoTracks.toArray(vid)));
            }

            Container out = new DefaultMp4Builder().build(result);

            // Closed also when writing fails.
            try (RandomAccessFile memoryFile = new RandomAccessFile(filePath, "rw");
                 FileChannel fc = memoryFile.getChannel()) {
                out.writeContainer(fc);
            }
            Log.d("##", "MergeVideo doInBackground 2" );
            // Kind rule, also used on failure: typeTransfer equal to RecorderService.TYPE_STOP
            // (0xa1) gives TYPE_MERGE_RECODER, any other value gives TYPE_MERGE.
            EventBus.getDefault().post(new EventSuccessMergeVideo(true, filePath, typeTransfer == RecorderService.TYPE_STOP ? EventSuccessMergeVideo.TYPE_MERGE_RECODER : EventSuccessMergeVideo.TYPE_MERGE));

        } catch (IOException | NullPointerException e) {
            // Only these two exception types are caught; the dialog is dismissed here because
            // status false makes onPostExecute skip its own dismiss.
            Log.d("##", "MergeVideo doInBackground "+ e.getMessage() );
            status = false;
            progressDialog.dismiss();
            if(typeTransfer == RecorderService.TYPE_STOP)
                EventBus.getDefault().post(new EventSuccessMergeVideo(false, filePath, EventSuccessMergeVideo.TYPE_MERGE_RECODER));
            else EventBus.getDefault().post(new EventSuccessMergeVideo(false, filePath, EventSuccessMergeVideo.TYPE_MERGE));

            e.printStackTrace();
        }

        // Runs after success and failure alike; if no file was written, setLastModified just
        // returns false.
        File file = new File(filePath);
        file.setLastModified(System.currentTimeMillis());
        // onPostExecute sends this path to the media scanner.
        return filePath;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d("##", "MergeVideo onPostExecute "+result + " "+status +" "+ typeTransfer);
        // The scan broadcast goes out even after a failure, for whatever is at the output path.
        context.sendBroadcast(
                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(result))));
        if(status) {
            EventBus.getDefault().postSticky(new EventReloadFileEdit(true));
            progressDialog.dismiss();
        }
    }
}
