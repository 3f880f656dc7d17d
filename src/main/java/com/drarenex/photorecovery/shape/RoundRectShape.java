/*
 * Outlines a cell as a rounded square whose sides span twice the radius, centered on the shape's
 * center; the corner radii are 10 unless the five-argument constructor sets them.
 */
package com.drarenex.photorecovery.shape;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * RoundRect Path
 */
public class RoundRectShape extends Shape {
    private float cornerRadiusX = 10;
    private float cornerRadiusY = 10;

    public RoundRectShape(float centerX, float centerY, float radius) {
        super(centerX, centerY, radius);
    }

    public RoundRectShape(float cornerRadiusX, float cornerRadiusY, float centerX, float centerY, float radius) {
        super(centerX, centerY, radius);
        this.cornerRadiusX = cornerRadiusX;
        this.cornerRadiusY = cornerRadiusY;
    }

    @Override
    public void draw(Path path) {
        // For center (30, 30) and radius 10, the square runs from (20, 20) to (40, 40).
        path.addRoundRect(new RectF(getCenterX() - getRadius(), getCenterY() - getRadius(), getCenterX() + getRadius(), getCenterY() + getRadius()), cornerRadiusX, cornerRadiusY, Path.Direction.CW);
    }
}
