package com.privaria.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's dialogs: a dark AlertDialog. Builder.create() gives a plain AlertDialog (UpdateManager
 * reaches into its Dialog superclass to keep it open after a button press).
 */
public class VPaiDialog {

    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context, android.R.style.Theme_Material_Dialog_Alert);
        }
    }
}
