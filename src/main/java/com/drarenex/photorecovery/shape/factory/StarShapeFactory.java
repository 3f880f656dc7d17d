/*
 * Builds a star shape from the cell's center and radius; the star's tips reach that radius around
 * the center.
 */
package com.drarenex.photorecovery.shape.factory;

import com.drarenex.photorecovery.cell.Cell;
import com.drarenex.photorecovery.shape.Shape;
import com.drarenex.photorecovery.shape.StarShape;

/**
 * StarShape object factory
 */
public class StarShapeFactory extends ShapeFactory {
    @Override
    public Shape create(Cell cell) {
        return new StarShape(cell.getCenterX(), cell.getCenterY(), cell.getRadius());
    }
}
