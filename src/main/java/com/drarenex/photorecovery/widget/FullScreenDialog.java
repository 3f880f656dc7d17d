/*
 * Base dialog that stretches its window over the whole parent, with a chosen dim behind it, when a
 * subclass calls applyFullScreen or applyDefaultLayout. onPrepare and onRelease are empty hooks,
 * and show drops any exception from Dialog.show.
 */
package com.drarenex.photorecovery.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Full Screen Dialog
 */
public class FullScreenDialog extends Dialog {


    public FullScreenDialog(Context context, int theme) {
        super(context, theme);
    }

    public void onPrepare() {

    }

    public void onRelease() {

    }

    protected void applyDefaultLayout() {
        applyFullScreen(0.5f);
    }

    /**
     * dim is the window dim amount, from 0 for none to 1 for fully dark. The decor view is also
     * set to match its parent so the content fills the window.
     */
    protected void applyFullScreen(float dim) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = dim;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getDecorView().setLayoutParams(
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void show() {
        // Any failure to show is swallowed, leaving the dialog hidden with no error reaching the
        // caller.
        try {
            super.show();
        } catch (Exception e) {
        }
    }

}
