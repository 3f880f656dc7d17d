package com.drarenex.photorecovery.widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.drarenex.photorecovery.R;

/**
 * Progress dialog: a ConfirmDialog with a progress bar under its message; its Cancel reaches the
 * listener as which = 0.
 */
public class LoadingDialog extends ConfirmDialog {
    private ProgressBar progressBar;
    /**
     * Last percent asked for, kept so an update made before onCreate still shows once the bar
     * exists.
     */
    private int progress;

    public LoadingDialog(Context context, String title, String message, String cancelText) {
        super(context, title, message, cancelText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(progress);
        // The message view's parent must be a LinearLayout; inserting at the message's index + 1
        // puts the bar right under it.
        LinearLayout content = (LinearLayout) findViewById(R.id.message).getParent();
        content.addView(progressBar, content.indexOfChild(findViewById(R.id.message)) + 1);
    }

    public void updateProgress(String text, int percent) {
        progress = percent;
        setMessageText(text);
        // The bar is null until onCreate, which then applies the stored percent.
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
    }

    /**
     * Drops the listeners and closes the dialog, so nothing reaches its owner afterwards.
     */
    public void release() {
        setClickListener(null);
        setOnCancelListener(null);
        dismiss();
    }
}
