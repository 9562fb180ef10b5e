/*
 * Builds two AlertDialogs: a yes/no confirm and a one-line text prompt. Each reports back through
 * its own listener interface. Both go through show, which can switch the window to an overlay type
 * before it appears.
 */
package com.video.recorder.screenrecorder.Floatingview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * Confirm and text-entry dialogs. With overlay set, the dialog is an overlay window, so a caller
 * that is a service can show it above other apps.
 */
public class DialogUtils {

    public interface OnResultClickDialog {
        void onResultOk();

        void onResultCancel();
    }

    public interface OnResultClickDialogText {
        void onResultOk(DialogInterface dialog, String text);

        void onResultCancel();
    }

    public static void showAlertDialogConfirm(Context context, String title, String yes, String no,
                                              final OnResultClickDialog listener, boolean overlay) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog dismisses itself after either button, so the listener need
                        // not close it.
                        listener.onResultOk();
                    }
                })
                .setNegativeButton(no, new DialogInterface.OnClickListener() {
                    // Only this button calls onResultCancel; closing the dialog with back does
                    // not.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onResultCancel();
                    }
                })
                .create();
        show(dialog, overlay);
    }

    /**
     * The OK button does not close the dialog: the listener dismisses it once the text is
     * accepted, so a refused text can be corrected.
     */
    public static void showAlertDialogEditText(Context context, String title, String ok, String cancel,
                                               final OnResultClickDialogText listener, boolean overlay) {
        final EditText editText = new EditText(context);
        editText.setSingleLine();
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(ok, null)
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onResultCancel();
                    }
                })
                .create();
        show(dialog, overlay);
        // getButton returns the button only after show, so this must follow it. Replacing the
        // listener removes the automatic dismiss. The text is trimmed, so "  clip " reaches the
        // listener as "clip".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v ->
                listener.onResultOk(dialog, editText.getText().toString().trim()));
    }

    private static void show(AlertDialog dialog, boolean overlay) {
        if (overlay) {
            // The type must be set before show so that the window is added with it:
            // TYPE_APPLICATION_OVERLAY from API 26, TYPE_SYSTEM_ALERT before. Either type needs
            // the overlay permission.
            dialog.getWindow().setType(AppUtils.isAndroid26()
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }
}
