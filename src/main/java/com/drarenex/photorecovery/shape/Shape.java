package com.drarenex.photorecovery.shape;

import android.graphics.Path;

/**
 * Abstract class for the figures drawn for cells
 */
public abstract class Shape {

    /**
     * Cell X
     */
    private float centerX;

    /**
     * Cell Y
     */
    private float centerY;

    /**
     * Cell Radius
     */
    private float radius;

    /**
     * Path that the cell will trace to generate its shape
     */
    private Path path;

    public Shape(float centerX, float centerY, float radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        // Each shape owns its own path; CellGrid draws into it once, right after creation.
        this.path = new Path();
    }

    /**
     * Adds the outline of this shape to the given path.
     *
     * @param path The path to be drawn
     */
    public abstract void draw(Path path);

    /**
     * Cell X
     */
    public float getCenterX() {
        return centerX;
    }

    /**
     * Cell Y
     */
    public float getCenterY() {
        return centerY;
    }

    /**
     * Cell Radius
     */
    public float getRadius() {
        return radius;
    }

    /**
     * Path that the cell will trace to generate its shape
     */
    public Path getPath() {
        // draw appends to the path it gets, so a second draw into this path adds the outline
        // again.
        return path;
    }
}
