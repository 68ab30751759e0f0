// Stand-in for ML Kit's FaceMesh: a face's box, and as its points the box's four corners,
// left-top, right-top, right-bottom, left-bottom.
package com.google.mlkit.vision.facemesh;

import android.graphics.Rect;

import com.google.mlkit.vision.common.PointF3D;

import java.util.Arrays;
import java.util.List;

public class FaceMesh {
    private final Rect boundingBox;

    FaceMesh(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public List<FaceMeshPoint> getAllPoints() {
        Rect b = boundingBox;
        return Arrays.asList(
                new FaceMeshPoint(new PointF3D(b.left, b.top, 0)),
                new FaceMeshPoint(new PointF3D(b.right, b.top, 0)),
                new FaceMeshPoint(new PointF3D(b.right, b.bottom, 0)),
                new FaceMeshPoint(new PointF3D(b.left, b.bottom, 0)));
    }
}
