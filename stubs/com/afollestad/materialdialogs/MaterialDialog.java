// Stand-in for material-dialogs' com.afollestad.materialdialogs.MaterialDialog: a plain dialog with a
// title, a progress bar and a content line, made by its Builder.
package com.afollestad.materialdialogs;

import android.content.Context;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MaterialDialog extends Dialog {
    private final ProgressBar progressBar;
    private final TextView content;

    protected MaterialDialog(Builder builder) {
        super(builder.context, builder.theme == Theme.DARK
                ? android.R.style.Theme_DeviceDefault_Dialog : android.R.style.Theme_DeviceDefault_Light_Dialog);
        setTitle(builder.title);
        setCancelable(builder.cancelable);
        LinearLayout layout = new LinearLayout(builder.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * builder.context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        if (builder.showProgress) {
            progressBar = new ProgressBar(builder.context, null, builder.indeterminate
                    ? android.R.attr.progressBarStyle : android.R.attr.progressBarStyleHorizontal);
            progressBar.setIndeterminate(builder.indeterminate);
            progressBar.setMax(builder.progressMax);
            layout.addView(progressBar);
        } else {
            progressBar = null;
        }
        content = new TextView(builder.context);
        layout.addView(content);
        setContentView(layout);
    }

    public final ProgressBar getProgressBar() {
        return progressBar;
    }

    public final void setContent(CharSequence text) {
        content.setText(text);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private Theme theme = Theme.LIGHT;
        private boolean cancelable = true;
        private boolean showProgress;
        private boolean indeterminate;
        private int progressMax;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            this.showProgress = true;
            this.indeterminate = indeterminate;
            this.progressMax = max;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}
