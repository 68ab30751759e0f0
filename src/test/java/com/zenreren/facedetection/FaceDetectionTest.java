package com.zenreren.facedetection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zenreren.facedetection.stubs.FakeCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectionTest {
    /**
     * The gameObject name plus the "." that UnitySendMessage puts in front of each method in the
     * logged message.
     */
    private static final String TO = "FromAndroid_DoNotRename.";
    private Activity activity;
    private final FaceDetection plugin = new FaceDetection();

    @Before
    public void setUp() {
        // The surfaces list in FakeCamera is static, so an earlier test's session would otherwise
        // still receive frames.
        FakeCamera.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        CameraManager manager = activity.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(manager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    /**
     * Permission has to be granted before Start. The idle afterwards runs the main and capture
     * loopers so the camera opens and its repeating request registers target surfaces before any
     * frame is shown.
     */
    private void start() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        plugin.Start(64, 48);
        FakeCamera.idle();
    }

    /** A 64x48 JPEG frame, black, with a white rectangle from (8,16) to (32,24) if asked. */
    private static byte[] frame(boolean face) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        if (face) g.fillRect(8, 16, 24, 8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void test2AnswersWithPrefix() {
        assertEquals("UnityPlugin: hi", FaceDetection.Test2("hi"));
    }

    @Test
    public void frameWithOneFaceSendsUprightBoxAndPoints() throws IOException {
        start();
        FakeCamera.show(frame(true));
        assertEquals(Arrays.asList(TO + "OnChangeBoundingBox: Rect(16, 32 - 24, 56)",
                TO + "ReceiveAllVertex: 16.0,32.0,0.0:24.0,32.0,0.0:24.0,56.0,0.0:16.0,56.0,0.0:"), logged("Unity"));
    }

    @Test
    public void frameWithoutFaceSendsErrorAndNoBox() throws IOException {
        start();
        FakeCamera.show(frame(false));
        assertEquals(Arrays.asList(TO + "OutputLogError: FaceDetection.java : 検出した顔が0個のため処理を中断"), logged("Unity"));
    }

    @Test
    public void frameThatIsNoJpegSendsFailure() {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap
        start();
        FakeCamera.show(new byte[] {1, 2, 3});
        assertEquals(Arrays.asList(TO + "OutputLog: FaceDetection.java : 顔検出に失敗"), logged("Unity"));
    }

    @Test
    public void updateUploadsEachFrameOnce() throws IOException {
        start();
        FakeCamera.show(frame(true));
        // This also clears the Unity messages, so only uploads caused by the two Update calls are
        // counted.
        ShadowLog.clear();
        plugin.Update();
        plugin.Update();
        // A single upload at the frame's 64x48 size shows the second Update found no new frame to
        // send.
        assertEquals(Arrays.asList("texImage2D 64x48"), logged("GL"));
    }

    @Test
    public void deviceRotationTurnsTheBox() throws IOException {
        start();
        plugin.SetDeviceRotation(0);
        FakeCamera.show(frame(true));
        plugin.SetDeviceRotation(90);
        FakeCamera.show(frame(true));
        List<String> sent = logged("Unity");
        // With no turn the box is the white rectangle itself: fillRect(8, 16, 24, 8) covers x 8 to
        // 32 and y 16 to 24.
        assertEquals(TO + "OnChangeBoundingBox: Rect(8, 16 - 32, 24)", sent.get(0));
        // Each frame sends a box and then its vertices, so index 2 is the second frame's box. At
        // 90 degrees it is (h-b, l, h-t, r) = (48-24, 8, 48-16, 32).
        assertEquals(TO + "OnChangeBoundingBox: Rect(24, 8 - 32, 32)", sent.get(2));
    }

    @Test
    public void frameRefusedForItsRotationDoesNotStopTheFeed() throws IOException {
        start();
        // InputImage accepts only 0, 90, 180 and 270, so the frame shown at 45 gets no message.
        // The next frame must still be processed.
        plugin.SetDeviceRotation(45);
        FakeCamera.show(frame(true));
        assertEquals(0, logged("Unity").size());
        plugin.SetDeviceRotation(0);
        FakeCamera.show(frame(true));
        assertEquals(TO + "OnChangeBoundingBox: Rect(8, 16 - 32, 24)", logged("Unity").get(0));
    }

    @Test
    public void startOnAPhoneWithOneCameraOpensNone() throws IOException {
        // With camera "0" alone, a shown frame produces no message.
        shadowOf(activity.getSystemService(CameraManager.class)).removeCamera("1");
        start();
        FakeCamera.show(frame(true));
        assertEquals(0, logged("Unity").size());
    }

    @Test
    public void startWithoutPermissionAsksForItAndOpensNoCamera() throws IOException {
        plugin.Start(64, 48);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code the plugin passes when asking for the camera permission.
        assertEquals(200, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        FakeCamera.show(frame(true));
        assertEquals(0, logged("Unity").size());
    }

    @Test
    public void afterStopAFrameSendsNothing() throws IOException {
        start();
        plugin.Stop();
        FakeCamera.show(frame(true));
        assertEquals(0, logged("Unity").size());
    }
}
