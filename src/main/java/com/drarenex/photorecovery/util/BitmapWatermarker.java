/*
 * Draws one bitmap over a copy of another, either centred or at a corner inset by a dp padding
 * that dpToPx converts to pixels, and renders a View into a bitmap. Each placement method works
 * out top-left coordinates and hands them to overlay, which does the drawing.
 */
package com.drarenex.photorecovery.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

public class BitmapWatermarker {
    /**
     * Returns a new ARGB_8888 bitmap the size of bmp1, with bmp1 drawn at the origin and bmp2 at
     * (x, y). Any part of bmp2 that falls outside the edges is clipped. Returns null when bmp1 is
     * null.
     */
    private static Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int x, int y) {
        if (bmp1==null) {
            return null;
        }
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, 0, 0, null);
        canvas.drawBitmap(bmp2, x, y, null);
        canvas.save();
        canvas.restore();
        return bmOverlay;
    }

    public static Bitmap overlayCenter(Bitmap bmp1, Bitmap bmp2) {
        // For a 1000x800 base and a 200x100 mark, x is 400 and y is 350.
        int centerX = (bmp1.getWidth() - bmp2.getWidth()) / 2;
        int centerY = (bmp1.getHeight() - bmp2.getHeight()) / 2;
        return overlay(bmp1, bmp2, centerX, centerY);
    }

    public static Bitmap overlayBottomLeft(Bitmap bmp1, Bitmap bmp2, int paddingX, int paddingY) {
        return overlay(bmp1, bmp2, dpToPx(paddingX), bmp1.getHeight() - bmp2.getHeight() - dpToPx(paddingY));
    }

    public static Bitmap overlayTopLeft(Bitmap bmp1, Bitmap bmp2, int paddingX, int paddingY) {
        return overlay(bmp1, bmp2, dpToPx(paddingX), dpToPx(paddingY));
    }

    public static Bitmap overlayBottomRight(Bitmap bmp1, Bitmap bmp2, int paddingX, int paddingY) {
        return overlay(bmp1, bmp2, bmp1.getWidth() - bmp2.getWidth() - dpToPx(paddingX), bmp1.getHeight() - bmp2.getHeight() - dpToPx(paddingY));
    }

    public static Bitmap overlayTopRight(Bitmap bmp1, Bitmap bmp2, int paddingX, int paddingY) {
        return overlay(bmp1, bmp2, bmp1.getWidth() - bmp2.getWidth() - dpToPx(paddingX), dpToPx(paddingY));
    }

    public static int dpToPx(float dipValue) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds positive values: 10 dp at density 1.75 gives 17.5
        // + 0.5, which becomes 18.
        return (int) (dipValue * metrics.density + 0.5f);
    }

    public static Bitmap viewToBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        // UNSPECIFIED specs let the view take the size it wants, and layout then places it at the
        // origin with that size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }
}
