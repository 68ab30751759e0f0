// Stand-in for the phone's camera, as Robolectric shadows: Robolectric opens the camera and
// configures the session but keeps no pixels. show() hands one JPEG frame to the surfaces of
// the repeating request, and each image then acquired holds that frame in its one plane.
package com.zenreren.facedetection.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;

public class FakeCamera {
    private static final List<Surface> targets = new CopyOnWriteArrayList<>();
    private static volatile byte[] frame;

    /** Shows one frame to the camera and returns once the threads are idle. */
    public static void show(byte[] jpeg) {
        idle();
        frame = jpeg;
        for (Surface surface : targets) {
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        }
        idle();
    }

    /** Forgets the surfaces of an earlier run's session. */
    public static void reset() {
        targets.clear();
    }

    /** Runs the main thread, then the capture thread, then the main thread again till idle. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(CameraCaptureSessionImpl.class)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation(minSdk = 28)
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler)
                throws CameraAccessException {
            targets.clear();
            targets.addAll(request.getTargets());
            return super.setRepeatingRequest(request, listener, handler);
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        private Image.Plane[] planes;

        @Implementation
        protected Image.Plane[] getPlanes() {
            if (planes == null) {
                ByteBuffer buffer = ByteBuffer.wrap(frame);
                planes = new Image.Plane[] {new Image.Plane() {
                    @Override public int getRowStride() { return 0; }
                    @Override public int getPixelStride() { return 0; }
                    @Override public ByteBuffer getBuffer() { return buffer; }
                }};
            }
            return planes;
        }
    }
}
