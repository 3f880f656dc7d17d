/*
 * Turns a cell into the shape that outlines it; a null result makes the grid fall back to a
 * circle.
 */
package com.drarenex.photorecovery.shape.factory;

import com.drarenex.photorecovery.cell.Cell;
import com.drarenex.photorecovery.shape.Shape;

/**
 * Shape object factory
 */
public abstract class ShapeFactory {
    public abstract Shape create(Cell cell);
}
