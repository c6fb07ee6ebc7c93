package com.cysavan.android.gpulumera.ui;

import android.content.Context;

import com.elvaren.base.ui.CustomDialog;

/**
 * The app's dialog: a CustomDialog that the screens fill with their own layouts.
 */
public class AppDialog extends CustomDialog {

    public enum DialogStyle {
        CUSTOM
    }

    public AppDialog(Context context, String title, DialogButtonListener buttonListener) {
        super(context, title, buttonListener);
    }

    public AppDialog(Context context, String title, String message, DialogButtonListener buttonListener) {
        super(context, title, message, buttonListener);
    }
}
