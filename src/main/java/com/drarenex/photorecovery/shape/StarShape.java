package com.drarenex.photorecovery.shape;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Star Path
 */
public class StarShape extends Shape {
    public StarShape(float centerX, float centerY, float radius) {
        super(centerX, centerY, radius);
    }

    @Override
    public void draw(Path path) {
        // Ten points alternate between the two radii, a step of 72 degrees apart starting at 18
        // degrees, all placed around the origin; the tips reach the radius, so the star fits its cell.
        float innerRadius = getRadius();
        float outerRadius = getRadius() / 2F;

        float distance = 72.0f;

        List<PointF> points = new ArrayList<PointF>();
        for (int index = 0; index < 5; index++) {
            int i = index * (int) distance;
            PointF Pr = new PointF((float) (innerRadius * Math.cos((i + 18) / 180.0 * Math.PI)), (float) -(innerRadius * Math.sin((i + 18) / 180.0 * Math.PI)));
            PointF p = new PointF((float) (outerRadius * Math.cos((i + distance - 18) / 180.0 * Math.PI)), -(float) (outerRadius * Math.sin((i + distance - 18) / 180.0 * Math.PI)));
            points.add(Pr);
            points.add(p);
        }

        path.moveTo(points.get(0).x, points.get(0).y);
        for (int i = 1; i < points.size(); i++) {
            path.lineTo(points.get(i).x, points.get(i).y);
        }
        path.lineTo(points.get(0).x, points.get(0).y);

        // Transform applies to the whole path, so anything already in it is shifted by the center
        // too.
        Matrix matrix = new Matrix();
        matrix.postTranslate(getCenterX(), getCenterY());
        path.transform(matrix);
    }
}
