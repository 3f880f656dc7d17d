/*
 * Shows a centered, wrap-content alert with an optional title, message and cancel button, plus any
 * number of other buttons, and reports which button was pressed through a
 * DialogInterface.OnClickListener. The setters store their text and call refreshViews, which does
 * nothing until onCreate has set the layout. onCreate then calls refreshViews itself, so texts set
 * before or after show both reach the views. Each non-cancel button carries its index as a tag,
 * and onClick passes that tag to the listener. Cancelling, either by the cancel button or by a
 * touch outside, goes through Dialog.cancel and, after showWithListener, reports index 0.
 */
package com.drarenex.photorecovery.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarenex.photorecovery.R;

/**
 * Alert Dialog
 */
public class ConfirmDialog extends FullScreenDialog implements View.OnClickListener {
    /**
     * Read only when a button is clicked or the dialog is cancelled, so setting it needs no
     * refresh.
     */
    protected DialogInterface.OnClickListener clickListener;

    String message;
    String title;
    String cancelText;
    /**
     * Texts for the first and extra buttons; a null entry is skipped, and a null first entry hides
     * every button except cancel.
     */
    String[] buttonTexts;

    public ConfirmDialog(Context context) {
        this(context, null, null, null);
    }

    public ConfirmDialog setCancelText(String text) {
        this.cancelText = text;
        refreshViews();
        return this;
    }

    public ConfirmDialog setMessageText(String text) {
        this.message = text;
        refreshViews();
        return this;
    }

    public ConfirmDialog setClickListener(DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public ConfirmDialog setButtons(String... buttonTexts) {
        this.buttonTexts = buttonTexts;
        refreshViews();
        return this;
    }

    public ConfirmDialog setTitleText(String title) {
        this.title = title;
        refreshViews();
        return this;
    }

    /**
     * Installs the listener and a cancel listener that forwards cancellation as index 0, then
     * shows; this cancel listener replaces any set earlier.
     */
    public void showWithListener(DialogInterface.OnClickListener listener) {
        setClickListener(listener);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                if (clickListener != null) {
                    clickListener.onClick(arg0, 0);
                }
            }
        });
        show();
    }

    protected void refreshViews() {
        TextView titleView = (TextView) findViewById(R.id.title);
        // Views exist only after onCreate sets the layout, so calls made earlier, such as those
        // from the constructor, just store the values.
        if (titleView == null) {
            return;
        }
        // Next tag to hand out. When shown, the untagged cancel button takes slot 0, so the other
        // buttons start at 1. With cancel text "No" and buttons "Yes" and "Maybe", the tags are 1
        // and 2; without cancel text they are 0 and 1.
        Integer index = 0;
        TextView messageView = (TextView) findViewById(R.id.message);
        TextView cancelView = (TextView) findViewById(R.id.cancel);
        View cancelSep = findViewById(R.id.cancel_sep);
        TextView button1 = (TextView) findViewById(R.id.other1);
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.button_layout);

        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
        titleView.setText(title);
        messageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
        messageView.setText(message);

        cancelSep.setVisibility(cancelText == null ? View.GONE : View.VISIBLE);
        cancelView.setVisibility(cancelText == null ? View.GONE : View.VISIBLE);
        cancelView.setText(cancelText);
        cancelView.setOnClickListener(this);

        index = index + (cancelText == null ? 0 : 1);
        if (buttonTexts == null || buttonTexts.length == 0 || buttonTexts[0] == null) {
            button1.setVisibility(View.GONE);
        } else {
            button1.setVisibility(View.VISIBLE);
            button1.setText(buttonTexts[0]);
            button1.setOnClickListener(this);
            button1.setTag(index);
            index = index + 1;

            // Remove every child except the cancel separator, cancel button and first button
            int count = buttonLayout.getChildCount();
            // Children are gathered first and removed afterwards because removing inside the loop
            // would shift indices and skip views. This also clears the extras added by an earlier
            // refresh, so repeated refreshes do not pile up buttons.
            View views[] = new View[count];
            int start = 0;
            for (int i = 0; i < buttonLayout.getChildCount(); i++) {
                View child = buttonLayout.getChildAt(i);
                if (child.equals(cancelSep)
                        || child.equals(cancelView)
                        || child.equals(button1)) {
                    continue;
                }
                views[start++] = child;
            }
            for (int i = 0; i < count; i++) {
                View child = views[i];
                if (child != null) {
                    buttonLayout.removeView(child);
                }
            }

            // Each extra button gets a separator styled like the cancel separator, and it copies
            // the first button's layout, gravity and text colors; null entries add nothing and use
            // no tag.
            for (int i = 1; i < buttonTexts.length; i++) {
                String buttonText = buttonTexts[i];
                if (buttonText != null) {
                    View line = new View(getContext());
                    line.setBackgroundColor(0x7f000000);
                    line.setLayoutParams(cancelSep.getLayoutParams());
                    TextView button = new TextView(getContext());
                    button.setLayoutParams(button1.getLayoutParams());
                    button.setGravity(button1.getGravity());
                    button.setTextColor(button1.getTextColors());
                    // Fixed at 14 scaled pixels rather than copied from the first button.
                    button.setTextSize(14);
                    button.setText(buttonText);
                    button.setOnClickListener(this);
                    button.setTag(index);
                    index = index + 1;
                    buttonLayout.addView(line);
                    buttonLayout.addView(button);
                }
            }
        }
    }

    /**
     * The setters here only store values, since the layout is not set yet; touching outside the
     * dialog cancels it.
     */
    public ConfirmDialog(Context context, String title, String message, String cancelText, String... buttonTexts) {
        super(context, R.style.AlertDialogStyle);
        setCanceledOnTouchOutside(true);
        setTitleText(title);
        setMessageText(message);
        setCancelText(cancelText);
        setButtons(buttonTexts);
    }

    @Override
    public void onClick(View v) {
        // The cancel view has no tag, so it is matched by id before any tag is read.
        if (v.getId() == R.id.cancel) {
            cancel();
        } else {
            DialogInterface.OnClickListener listener = clickListener;
            if (listener != null) {
                // The dialog stays open after this call unless the listener dismisses it.
                listener.onClick(this, (Integer) v.getTag());
            } else {
                dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);

        // Makes the window wrap its content, centered with a half dim, rather than using the base
        // class's full-screen layout; the refresh below then fills the newly inflated views.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        refreshViews();
    }
}
