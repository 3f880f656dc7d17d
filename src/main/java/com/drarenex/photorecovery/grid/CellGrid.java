package com.drarenex.photorecovery.grid;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.drarenex.photorecovery.cell.Cell;
import com.drarenex.photorecovery.shape.CircleShape;
import com.drarenex.photorecovery.shape.Shape;
import com.drarenex.photorecovery.shape.factory.ShapeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a bitmap into a grid of cells, each taking the color of the pixel at its center.
 */
public class CellGrid {
    private CellGrid() {
        throw new UnsupportedOperationException("Can not be instantiated.");
    }

    /**
     * Build cells
     *
     * @param srcImage  Source image
     * @param colNumber Column number to be split
     * @param rowNumber Row number to be split
     * @param clipRect  Cutting area size
     * @param bounds    Cell bounding area size
     * @param radius    Cell default radius
     * @param factory   Cell shape factory
     * @return cell list
     */
    public static List<Cell> buildCells(Bitmap srcImage, int colNumber, int rowNumber, RectF clipRect, RectF bounds,
                                        float radius, ShapeFactory factory) {
        // Returns null, not an empty list, here. Zero columns or rows give an empty list.
        if (srcImage == null || bounds == null || bounds.isEmpty()) {
            return null;
        }
        List<Cell> cells = new ArrayList<>();
        int index = 0;
        // Column-major: with 3 rows, column 1 row 0 gets index 3.
        for (int x = 0; x < colNumber; x++) {
            for (int y = 0; y < rowNumber; y++) {
                Cell cell = new Cell();
                cell.setIndex(index++);
                cell.setRadius(radius);
                cell.setColumn(x);
                cell.setRow(y);
                // Cells tile at twice the radius; radius 5 gives centers 5, 15, 25.
                cell.setCenterX(radius * (2 * x + 1));
                cell.setCenterY(radius * (2 * y + 1));
                cell.setPivotX(cell.getCenterX());
                cell.setPivotY(cell.getCenterY());
                cell.setClipRect(clipRect);
                // The bitmap must contain every truncated center, or getPixel throws.
                cell.setPixelColor(srcImage.getPixel((int) cell.getCenterX(), (int) cell.getCenterY()));
                cell.setAlpha(Color.alpha(cell.getPixelColor()));
                cell.setOpacity(cell.getAlpha());
                // Depends on pixel color, radius and clip rect, so those must be set before this
                // line.
                cell.setVisible(isCellVisible(bounds, cell));

                // factory must not be null.
                Shape shape = factory.create(cell);
                if (shape == null) {
                    shape = new CircleShape(cell.getCenterX(), cell.getCenterY(), cell.getRadius());
                }
                // The path is filled once; later scale or center changes do not redraw it.
                shape.draw(shape.getPath());
                cell.setShape(shape);

                cells.add(cell);
            }
        }
        return cells;
    }

    /**
     * Cell bound area
     *
     * @param cell Cell
     * @return Cell bound area
     */
    public static RectF getBounds(Cell cell) {
        float radius = cell.getRadius() * cell.getScale();
        RectF rectF = new RectF(cell.getPivotX() - radius, cell.getPivotY() - radius,
                cell.getPivotX() + radius, cell.getPivotY() + radius);
        // Only the clip rect's top-left offsets the bounds; its size is not used.
        rectF.left += cell.getClipRect().left;
        rectF.right += cell.getClipRect().left;
        rectF.top += cell.getClipRect().top;
        rectF.bottom += cell.getClipRect().top;
        return rectF;
    }

    /**
     * Whether the cell intersects the area and has a non-zero color, scale and radius
     *
     * @param boundsRect Area
     * @param cell       Cell
     * @return true if the cell is visible
     */
    public static boolean isCellVisible(RectF boundsRect, Cell cell) {
        // Only an exact color of 0 counts as empty; other colors with zero alpha still pass.
        return overlaps(boundsRect, cell) && cell.getPixelColor() != 0
                && cell.getScale() > 0 && cell.getRadius() > 0;
    }

    /**
     * Is there a intersection between the cell and the area
     *
     * @param boundsRect Area
     * @param cell       Cell
     * @return true for existing intersection, false means no intersection
     */
    public static boolean overlaps(RectF boundsRect, Cell cell) {
        if (cell == null || boundsRect == null || boundsRect.isEmpty() || cell.getClipRect() == null
                || cell.getClipRect().isEmpty()) {
            return false;
        }
        RectF rectF = getBounds(cell);
        // Comparisons are strict, so touching edges count as overlap.
        return !(rectF.right < boundsRect.left
                || rectF.left > boundsRect.right
                || rectF.bottom < boundsRect.top
                || rectF.top > boundsRect.bottom);
    }
}
