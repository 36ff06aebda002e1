package com.gallarel.cleardoc.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import cn.refactor.lib.colordialog.ColorDialog;
import cn.refactor.lib.colordialog.PromptDialog;

/**
 * The dialogs the screens share: a blocking spinner while a request runs, the error prompt and
 * the info dialog.
 */
public class DialogView {

    private Dialog progressDialog;

    /**
     * Each dialog is made on the Context its own call is given.
     */
    public DialogView(Context context) {
    }

    /**
     * Shows a spinner that cannot be cancelled by the user; dismissCustomSpinProgress closes it.
     * A second call while it is showing keeps the one spinner.
     */
    public void showCustomSpinProgress(Context context) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(new ProgressBar(context));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissCustomSpinProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Error prompt whose Ok only closes it.
     */
    public void showErrorPrompDialog(Context context, String title, String message) {
        PromptDialog dialog = new PromptDialog(context);
        dialog.setDialogType(2)
                .setAnimationEnable(true)
                .setTitleText(title)
                .setContentText(message)
                .setPositiveListener("Ok", new PromptDialog.OnPositiveListener() {
                    @Override
                    public void onClick(PromptDialog dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Info dialog in the given colour whose Ok only closes it.
     */
    public static void showInfoDialog(Context context, String title, String message, int dialogColor) {
        ColorDialog dialog = new ColorDialog(context);
        dialog.setColor(dialogColor);
        dialog.setTitle(title);
        dialog.setContentText(message);
        dialog.setAnimationEnable(true);
        dialog.setPositiveListener("Ok", new ColorDialog.OnPositiveListener() {
            @Override
            public void onClick(ColorDialog dialog) {
                dialog.dismiss();
            }
        }).show();
    }
}
