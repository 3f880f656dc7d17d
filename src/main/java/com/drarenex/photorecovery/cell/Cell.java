package com.drarenex.photorecovery.cell;

import android.graphics.RectF;

import com.drarenex.photorecovery.shape.Shape;

/**
 * A single grid cell sampled from a bitmap.
 * This object contains:
 * A Shape object that outlines the cell.
 * A set of properties that will modify this shape to change its appearance.
 */
public class Cell {
    /**
     * Row
     */
    private int row;

    /**
     * Column
     */
    private int column;

    /**
     * Current cell index
     */
    private int index;

    /**
     * Starting cell X
     */
    private float pivotX;

    /**
     * Starting cell Y
     */
    private float pivotY;

    /**
     * Cell Radius
     */
    private float radius;

    /**
     * Cell X
     */
    private float centerX;

    /**
     * Cell Y
     */
    private float centerY;

    /**
     * Cell weight
     */
    private float weight;

    /**
     * Cell Scale (size)
     */
    private float scale = 1;


    /**
     * Cell reference bitmap pixel color
     */
    private int pixelColor;

    /**
     * Cell alpha
     */
    private int alpha;

    /**
     * Cell color opacity (Transparency effect)
     * From 0 to 255
     */
    private int opacity;

    /**
     * Cell shape
     */
    private Shape shape;

    /**
     * Visibility
     */
    private boolean visible;

    /**
     * Cell size factor
     */
    private float sizeFactor;


    /**
     * Cell clip rect, whose top-left corner offsets the cell bounds
     */
    private RectF clipRect;

    /**
     * Center is in grid space; CellGrid.getBounds measures from the pivot, so moving only the
     * center does not change visibility.
     */
    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    /**
     * Scale multiplies the radius in CellGrid.getBounds; zero or less makes CellGrid.isCellVisible
     * false. Defaults to 1.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * The shape copies center and radius when it is built, so later setCenterX or setRadius calls
     * do not move it.
     */
    public void setShape(Shape shape) {
        this.shape = shape;
    }

    public void setSizeFactor(float sizeFactor) {
        this.sizeFactor = sizeFactor;
    }

    /**
     * Kept by reference, not copied. CellGrid.getBounds reads it without a null check;
     * CellGrid.overlaps treats null or empty as no intersection.
     */
    public void setClipRect(RectF clipRect) {
        this.clipRect = clipRect;
    }

    public int getOpacity() {
        return opacity;
    }

    public int getPixelColor() {
        return pixelColor;
    }

    public int getRow() {
        return row;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public int getIndex() {
        return index;
    }

    public int getAlpha() {
        return alpha;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRadius() {
        return radius;
    }

    public float getWeight() {
        return weight;
    }

    public int getColumn() {
        return column;
    }

    public float getScale() {
        return scale;
    }

    public Shape getShape() {
        return shape;
    }

    public float getSizeFactor() {
        return sizeFactor;
    }

    public RectF getClipRect() {
        return clipRect;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Kept apart from alpha; CellGrid starts both at the sampled pixel's alpha, 0 to 255.
     */
    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setPixelColor(int pixelColor) {
        this.pixelColor = pixelColor;
    }

    public void setRow(int row) {
        this.row = row;
    }

    /**
     * The pivot is the starting position that visibility and bounds are measured from.
     */
    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }
}
