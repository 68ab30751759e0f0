// Stand-in for the GL renderer: Robolectric's GLES20 hands out texture ids and draws nothing;
// an upload is logged as "texImage2D WxH" under the tag "GL".
package com.zenreren.facedetection.stubs;

import android.graphics.Bitmap;
import android.opengl.GLUtils;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLUtils.class)
public class ShadowGLUtils {
    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        Log.i("GL", "texImage2D " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
