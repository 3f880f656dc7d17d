/*
 * Robolectric tests of the app's dialogs and widgets. Each test builds its views on the activity
 * from setUp, drives them by clicks or direct calls, and idles the main looper so that posted work
 * runs. It then checks the outcome through view state, recorded listener calls, or private fields
 * read by TestSupport. findByText locates dialog buttons by their label. tearDown waits on
 * TestSupport.awaitAppTracker after each test.
 */
package com.drarenex.photorecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarenex.photorecovery.util.ViewAnimator;
import com.drarenex.photorecovery.widget.ConfirmDialog;
import com.drarenex.photorecovery.widget.DiffuseView;
import com.drarenex.photorecovery.widget.LoadCircleAniView;
import com.drarenex.photorecovery.widget.LoadingDialog;
import com.drarenex.photorecovery.widget.WrapContentGridLayoutManager;
import com.drarenex.photorecovery.widget.multicolumnlist.MultiColumnListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialogs and widgets.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * A fresh activity per test, so no dialog, view or listener carries over from one test to the
     * next.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // dialogs have a window to show on and setContentView gets laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        // JUnit runs this after every test, failed ones included, so the next test starts only
        // after whatever TestSupport tracks has settled.
        TestSupport.awaitAppTracker();
    }

    /**
     * Searches depth first in child order and returns the first TextView, or subclass such as a
     * Button, whose text equals the given string exactly and case-sensitively. It returns null
     * when nothing matches, so a missing label fails in the caller with a NullPointerException.
     */
    private static View findByText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void confirmDialogNumbersItsButtonsAfterCancel() {
        List<Integer> clicks = new ArrayList<>();
        // Each entry is the button index the dialog reports, so the list records both the order of
        // the clicks and the numbering.
        DialogInterface.OnClickListener record = (dialog, which) -> clicks.add(which);
        ConfirmDialog dialog = new ConfirmDialog(activity, "Title", "Message", "Cancel", "A", "B");
        dialog.showWithListener(record);
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        View root = dialog.findViewById(R.id.button_layout);
        findByText(root, "A").performClick();
        findByText(root, "B").performClick();
        dialog.findViewById(R.id.cancel).performClick();
        // Idling runs any work the dialog posted to the main looper before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // With a cancel button, cancel reports 0 and the extra buttons are numbered from 1: A
        // gives 1 and B gives 2.
        assertEquals(List.of(1, 2, 0), clicks);

        // A null title and a null cancel label hide those views instead of showing them empty.
        ConfirmDialog noCancel = new ConfirmDialog(activity, null, "Message", null, "A");
        noCancel.showWithListener(record);
        assertEquals(View.GONE, noCancel.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, noCancel.findViewById(R.id.cancel).getVisibility());
        noCancel.findViewById(R.id.other1).performClick();
        // Without a cancel button, the first extra button, other1, reports 0 rather than 1, so the
        // numbering shifts down when there is no cancel.
        assertEquals(List.of(1, 2, 0, 0), clicks);
    }

    @Test
    public void loadingDialogShowsProgressAndReleaseClosesIt() {
        List<Integer> clicks = new ArrayList<>();
        LoadingDialog dialog = new LoadingDialog(activity, "Scanning", "Please wait", "Cancel");
        dialog.showWithListener((d, which) -> clicks.add(which));
        // A single call sets both the message text and the bar, here to 40.
        dialog.updateProgress("3 files scanned", 40);
        assertEquals("3 files scanned", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        LinearLayout content = (LinearLayout) dialog.findViewById(R.id.message).getParent();
        // The bar has no id to look up, so it is taken as the sibling just after the message in
        // the same LinearLayout. A change to that layout order breaks this line.
        ProgressBar bar = (ProgressBar) content.getChildAt(content.indexOfChild(dialog.findViewById(R.id.message)) + 1);
        assertEquals(40, bar.getProgress());
        dialog.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel reports index 0, as in ConfirmDialog.
        assertEquals(List.of(0), clicks);
        // Shown again so that release() is checked on a dialog that is showing, whatever the
        // cancel click left it in.
        dialog.show();
        dialog.release();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void widgetsAnimateAndLayOut() {
        LoadCircleAniView spinner = new LoadCircleAniView(activity);
        // Making the view visible starts its animation, and making it GONE clears it.
        spinner.setVisibility(View.VISIBLE);
        assertNotNull(spinner.getAnimation());
        spinner.setVisibility(View.GONE);
        assertNull(spinner.getAnimation());

        ObjectAnimator shake = ViewAnimator.playShake(spinner);
        assertEquals(1500, shake.getDuration());
        assertEquals("translationX", shake.getValues()[0].getPropertyName());
        ViewAnimator.playScaleRotate(spinner, 1.2f, 0.8f, 10, 300);
        // 400 ms of looper time runs past the 300 passed as the last argument, so the animation
        // has ended and scaleX is back at 1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals(1f, spinner.getScaleX(), 0.001);

        RecyclerView recycler = new RecyclerView(activity);
        // 3 spans with 7 items give rows of 3, 3 and 1. The check below needs all 7 children to be
        // laid out.
        recycler.setLayoutManager(new WrapContentGridLayoutManager(activity, 3));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return 7;
            }
        });
        activity.setContentView(recycler);
        // Idling lets the layout pass run, which creates and binds the item views.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, recycler.getChildCount());
    }

    @Test
    public void diffuseViewReadsItsAttributesByIndex() {
        // The values mix the forms the view has to parse: hex colours, px dimensions, and a plain
        // integer for the width.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.diffuse_color, "#FF0000FF")
                .addAttribute(R.attr.diffuse_coreColor, "#FF00FF00")
                .addAttribute(R.attr.diffuse_coreRadius, "20px")
                .addAttribute(R.attr.diffuse_maxWidth, "90px")
                .addAttribute(R.attr.diffuse_width, "6")
                .build();
        DiffuseView view = new DiffuseView(activity, attrs);
        // The private fields are read by name. Colours come back as ints, dimensions as floats in
        // pixels (20px gives 20f), and diffuse_width as an int.
        assertEquals(0xFF0000FF, TestSupport.field(view, "color"));
        assertEquals(0xFF00FF00, TestSupport.field(view, "coreColor"));
        assertEquals(20f, TestSupport.field(view, "coreRadius"));
        assertEquals(90f, TestSupport.field(view, "maxWidth"));
        assertEquals(6, TestSupport.field(view, "diffuseWidth"));
        DiffuseView defaults = new DiffuseView(activity);
        // With no attributes, the colour falls back to the app's colorAccent.
        assertEquals(activity.getColor(R.color.colorAccent), TestSupport.field(defaults, "color"));
        view.start();
        assertTrue(view.isRunning());
        view.stop();
        assertFalse(view.isRunning());
        // The handler is taken before the view is dropped, so its queue can still be checked after
        // the view may have been collected.
        Handler refresh = (Handler) TestSupport.field(defaults, "handler");
        WeakReference<DiffuseView> collected = new WeakReference<>(defaults);
        defaults.start();
        defaults = null;
        // System.gc is only a request, so it is tried up to 20 times, stopping early once the weak
        // reference is cleared. The check below runs either way.
        for (int i = 0; i < 20 && collected.get() != null; i++) {
            System.gc();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Once the running view is gone, no message with code 256 may remain queued on its handler
        // after 200 ms.
        assertFalse(refresh.hasMessages(256));
    }

    @Test
    public void multiColumnAdapterCountsPartialRows() {
        List<Integer> items = new ArrayList<>();
        // getItemCount reads the live list, so getCount follows each add without any notify call.
        MultiColumnListAdapter adapter = new MultiColumnListAdapter(new android.widget.ListView(activity)) {
            @Override
            protected int getItemCount() {
                return items.size();
            }

            @Override
            protected View createView(android.content.Context ctx) {
                return new TextView(ctx);
            }

            @Override
            protected void bindView(View view, int position, Object itemData) {
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };
        // An empty list gives no rows, not one empty row.
        assertEquals(0, adapter.getCount());
        for (int i = 0; i < 6; i++) {
            items.add(i);
        }
        // 6 items give 2 rows and a seventh starts a third. Only a count of 3 columns per row,
        // with the last row partly filled, fits both results.
        assertEquals(2, adapter.getCount());
        items.add(6);
        assertEquals(3, adapter.getCount());
    }
}
