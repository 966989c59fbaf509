package com.vellavex.ahjenti.Dialog;

import android.content.Context;
import android.widget.Toast;

/**
 * A message shown to the user for a few seconds, without blocking the screen.
 */
public class ToastDialog {

    private final Toast toast;

    public ToastDialog(Context context, String message) {
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
    }

    public void show() {
        toast.show();
    }
}
