/*
 * Outlines a cell as a circle: draw appends a clockwise circle of the shape's radius around its
 * center to the given path.
 */
package com.drarenex.photorecovery.shape;

import android.graphics.Path;

/**
 * Circular Path
 */
public class CircleShape extends Shape {
    public CircleShape(float x, float y, float radius) {
        super(x, y, radius);
    }

    @Override
    public void draw(Path path) {
        path.addCircle(getCenterX(), getCenterY(), getRadius(), Path.Direction.CW);
    }
}
