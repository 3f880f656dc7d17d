/*
 * Builds a circle shape from the cell's center and radius, so each cell built with this factory is
 * outlined as a circle.
 */
package com.drarenex.photorecovery.shape.factory;

import com.drarenex.photorecovery.cell.Cell;
import com.drarenex.photorecovery.shape.CircleShape;
import com.drarenex.photorecovery.shape.Shape;

/**
 * Circle object factory
 */
public class CircleShapeFactory extends ShapeFactory {
    @Override
    public Shape create(Cell cell) {
        return new CircleShape(cell.getCenterX(), cell.getCenterY(), cell.getRadius());
    }
}
