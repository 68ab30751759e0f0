// Stand-in for ML Kit's FaceMeshDetector. It does no vision: a frame whose pixels all have the
// colour of its top-left pixel, within 64 in each of red, green and blue, holds no face; else it
// holds one, boxed around the pixels that differ by more. The box is given in the upright image,
// the frame turned clockwise by the rotation, as ML Kit gives coordinates.
package com.google.mlkit.vision.facemesh;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class FaceMeshDetector {
    private static final int TOLERANCE = 64;

    FaceMeshDetector() {
    }

    public Task<List<FaceMesh>> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap == null) {
            return Tasks.forException(new IllegalArgumentException("The frame could not be decoded"));
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int l = w, t = h, r = 0, b = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (differs(pixels[y * w + x], pixels[0])) {
                    l = Math.min(l, x);
                    t = Math.min(t, y);
                    r = Math.max(r, x + 1);
                    b = Math.max(b, y + 1);
                }
            }
        }
        if (r == 0) {
            return Tasks.forResult(Collections.emptyList());
        }
        Rect box;
        switch (image.getRotationDegrees()) {
            case 90: box = new Rect(h - b, l, h - t, r); break;
            case 180: box = new Rect(w - r, h - b, w - l, h - t); break;
            case 270: box = new Rect(t, w - r, b, w - l); break;
            default: box = new Rect(l, t, r, b);
        }
        return Tasks.forResult(Collections.singletonList(new FaceMesh(box)));
    }

    /** Holds no native resources, so there is nothing to release. */
    public void close() {
    }

    private static boolean differs(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) > TOLERANCE
                || Math.abs(Color.green(a) - Color.green(b)) > TOLERANCE
                || Math.abs(Color.blue(a) - Color.blue(b)) > TOLERANCE;
    }
}
