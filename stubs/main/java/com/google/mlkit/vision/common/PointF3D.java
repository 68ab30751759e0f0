// Stand-in for ML Kit's PointF3D: a point of a face mesh.
package com.google.mlkit.vision.common;

public class PointF3D {
    private final float x;
    private final float y;
    private final float z;

    public PointF3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
