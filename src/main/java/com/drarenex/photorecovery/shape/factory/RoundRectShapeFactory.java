/*
 * Builds a rounded-square shape from the cell's center and radius, keeping the shape's default
 * corner radii of 10.
 */
package com.drarenex.photorecovery.shape.factory;

import com.drarenex.photorecovery.cell.Cell;
import com.drarenex.photorecovery.shape.RoundRectShape;
import com.drarenex.photorecovery.shape.Shape;

/**
 * RoundRect object factory
 */
public class RoundRectShapeFactory extends ShapeFactory {
    @Override
    public Shape create(Cell cell) {
        return new RoundRectShape(cell.getCenterX(), cell.getCenterY(), cell.getRadius());
    }
}
