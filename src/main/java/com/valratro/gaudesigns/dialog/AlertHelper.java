/*
 * Keeps one AlertDialog in messageDialog; every show method first calls dismissMessage, so a new
 * dialog replaces the one open. Every dialog is built on the context returned by
 * AdPrefs.getDialogContext.
 */
package com.valratro.gaudesigns.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.fivex.cutpaste.photoeditor.R;
import com.valratro.gaudesigns.util.AdLogger;
import com.valratro.gaudesigns.util.AdPrefs;

/**
 * The app's message dialogs. At most one message is kept open at a time.
 */
public class AlertHelper {

    /**
     * The dialog last shown; null after dismissMessage or when showing failed.
     */
    private AlertDialog messageDialog;

    public void showMessage(Context context, String message) {
        // A message with no title that the user can cancel.
        showAlert(context, null, message, true);
    }

    public void showAlert(Context context, String title, String message, boolean cancelable) {
        dismissMessage();
        // If building or showing throws, it is logged and messageDialog stays null, as
        // dismissMessage has already cleared it.
        try {
            messageDialog = new AlertDialog.Builder(AdPrefs.getDialogContext(context))
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(R.string.btn_ok, null)
                    .show();
        } catch (Exception ex) {
            AdLogger.logException(ex);
        }
    }

    public void dismissMessage() {
        // Dismisses only a dialog still showing; the field is cleared either way.
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = null;
    }

    /**
     * Asks to open the app's settings page, where a permanently denied permission can be granted.
     */
    public void showSettingsDialog(final Context context) {
        dismissMessage();
        // Not wrapped in try like showAlert, so a failure to show reaches the caller.
        messageDialog = new AlertDialog.Builder(AdPrefs.getDialogContext(context))
                .setTitle(R.string.title_permission)
                .setMessage(R.string.msg_permission_settings)
                .setPositiveButton(R.string.btn_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A package Uri with the app's own package name opens this app's details
                        // page.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        // Started from the context passed in, which the listener captures, hence
                        // the final parameter.
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }
}
