/*
 * Draws a filled core circle, with an optional centered bitmap, surrounded by rings that grow
 * outward and fade. Each ring is one slot in the parallel alphas and radii lists, and onDraw both
 * paints the rings and advances them, so the animation moves one step per redraw. start posts a
 * message to RefreshHandler, which reposts itself every 30 ms and invalidates the view on the main
 * thread; stop clears the queue. Redraws happen only while the window has focus.
 */
package com.drarenex.photorecovery.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.drarenex.photorecovery.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DiffuseView extends View {
    /**
     * Field initializers run after the View constructor, so getResources works here; these are the
     * defaults that XML attributes can override.
     */
    private int color = getResources().getColor(R.color.colorAccent);
    private int coreColor = getResources().getColor(R.color.gnt_ad_green);
    private float coreRadius = 150;
    /**
     * Divisor of maxWidth: a new ring starts once the newest ring's radius reaches maxWidth /
     * diffuseWidth.
     */
    private int diffuseWidth = 3;
    /**
     * max diffuse width
     */
    private float maxWidth = 255;

    private Paint paint;
    private boolean running = false;
    /**
     * Parallel lists: index i holds the alpha and the radius past the core of one ring, oldest
     * first.
     */
    private List<Integer> alphas = new ArrayList<>();
    private List<Integer> radii = new ArrayList<>();
    private Bitmap coreImage;
    private DiffuseView.RefreshHandler handler;

    public DiffuseView(Context context) {
        this(context, null);
    }

    public DiffuseView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public DiffuseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
        // initialize runs first so the lists and handler exist; each attribute falls back to its
        // field default when absent.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DiffuseView, defStyle, 0);
        color = array.getColor(R.styleable.DiffuseView_diffuse_color, color);
        coreColor = array.getColor(R.styleable.DiffuseView_diffuse_coreColor, coreColor);
        coreRadius = array.getDimension(R.styleable.DiffuseView_diffuse_coreRadius, coreRadius);
        diffuseWidth = array.getInt(R.styleable.DiffuseView_diffuse_width, diffuseWidth);
        maxWidth = array.getDimension(R.styleable.DiffuseView_diffuse_maxWidth, maxWidth);

        // -1 marks the attribute as absent, leaving coreImage null so only the core circle is
        // drawn.
        int coreImageResId = array.getResourceId(R.styleable.DiffuseView_diffuse_coreImage, -1);
        if (coreImageResId != -1) {
            coreImage = BitmapFactory.decodeResource(getResources(), coreImageResId);
        }
        array.recycle();
    }

    private void initialize() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // Seeds one ring at full opacity and zero radius so onDraw always has a newest ring to
        // read.
        alphas.add(255);
        radii.add(0);
        handler = new DiffuseView.RefreshHandler(this);
    }

    public boolean isRunning() {
        return this.running;
    }

    public void start() {
        this.running = true;
        // The first frame comes after 100 ms; the handler then keeps its own 30 ms cycle.
        this.handler.sendEmptyMessageDelayed(256, 100L);
    }

    public void stop() {
        this.running = false;
        // A null token removes every pending message, which ends the handler's repost cycle.
        this.handler.removeCallbacksAndMessages((Object) null);
    }

    @Override
    public void invalidate() {
        // Without window focus nothing is redrawn, and because onDraw advances the rings, the
        // animation holds still.
        if (this.hasWindowFocus()) {
            super.invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(color);
        for (int i = 0; i < alphas.size(); i++) {
            int alpha = alphas.get(i);
            paint.setAlpha(alpha);
            int radius = radii.get(i);
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, coreRadius + radius, paint);
            // Each frame a ring loses 3 alpha and gains 3 radius until it is transparent or
            // reaches maxWidth; with the default 255, both happen after 85 frames.
            if (alpha > 0 && radius < maxWidth) {
                alphas.set(i, alpha - 3 > 0 ? alpha - 3 : 0);
                radii.set(i, radius + 3);
            }
        }
        // With the defaults 255 and 3, a ring spawns when the newest one reaches 85, that is after
        // 29 frames at radius 87. A diffuseWidth of 0 gives an infinite float threshold, so no new
        // ring ever starts.
        if (radii.get(radii.size() - 1) >= maxWidth / diffuseWidth) {
            alphas.add(255);
            radii.add(0);
        }

        // Drops the oldest ring once there are ten, keeping at most nine after each frame.
        if (radii.size() >= 10) {
            radii.remove(0);
            alphas.remove(0);
        }

        paint.setAlpha(255);
        paint.setColor(coreColor);
        // Drawn after the rings so the core covers their inner part; the bitmap is centered on it
        // at full opacity.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, coreRadius, paint);
        if (coreImage != null) {
            canvas.drawBitmap(coreImage, getWidth() / 2 - coreImage.getWidth() / 2,
                    getHeight() / 2 - coreImage.getHeight() / 2, paint);
        }
    }

    /**
     * setter method
     */
    public void setColor(int color) {
        // The setters only store values, and a change shows on the next redraw.
        this.color = color;
    }

    public void setCoreColor(int coreColor) {
        this.coreColor = coreColor;
    }

    public void setCoreImage(int coreImageResId) {
        coreImage = BitmapFactory.decodeResource(getResources(), coreImageResId);
    }

    public void setCoreRadius(int coreRadius) {
        this.coreRadius = coreRadius;
    }

    public void setDiffuseWidth(int diffuseWidth) {
        this.diffuseWidth = diffuseWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    private static class RefreshHandler extends Handler {
        private WeakReference<DiffuseView> viewRef = null;

        public RefreshHandler(DiffuseView view) {
            // Bound to the main looper so invalidate runs on the UI thread. The weak reference
            // lets a pending message outlive the view without holding it.
            super(Looper.getMainLooper());
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (this.viewRef == null) {
                return;
            }
            DiffuseView view = (DiffuseView) this.viewRef.get();
            // Reposts every 30 ms until stop() clears the queue or the view is collected.
            if (view != null) {
                this.sendEmptyMessageDelayed(256, 30L);
                view.invalidate();
            }
        }
    }
}
