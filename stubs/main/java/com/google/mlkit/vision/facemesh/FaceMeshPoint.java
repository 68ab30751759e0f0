// Stand-in for ML Kit's FaceMeshPoint: one point of a face mesh.
package com.google.mlkit.vision.facemesh;

import com.google.mlkit.vision.common.PointF3D;

public class FaceMeshPoint {
    private final PointF3D position;

    FaceMeshPoint(PointF3D position) {
        this.position = position;
    }

    public PointF3D getPosition() {
        return position;
    }
}
