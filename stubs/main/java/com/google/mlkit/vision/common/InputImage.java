// Stand-in for ML Kit's InputImage: the frame as a bitmap, with the clockwise rotation that
// makes it upright. The bitmap is null when the frame could not be decoded.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    private static void checkRotation(int rotationDegrees) {
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180 && rotationDegrees != 270) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
    }

    /** Decodes the JPEG held in the image's first plane. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        checkRotation(rotationDegrees);
        if (image.getFormat() != ImageFormat.JPEG) {
            throw new IllegalArgumentException("Unsupported image format: " + image.getFormat());
        }
        ByteBuffer buffer = image.getPlanes()[0].getBuffer().duplicate();
        buffer.rewind();
        byte[] jpeg = new byte[buffer.remaining()];
        buffer.get(jpeg);
        return new InputImage(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), rotationDegrees);
    }

    /** Keeps the luminance of an NV21 frame, its first width*height bytes, as a grey bitmap. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        checkRotation(rotationDegrees);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int luminance = data[i] & 0xff;
            pixels[i] = Color.rgb(luminance, luminance, luminance);
        }
        return new InputImage(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), rotationDegrees);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
