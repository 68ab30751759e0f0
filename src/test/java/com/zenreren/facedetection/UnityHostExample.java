/*
 * Plays Unity's host by hand: sends the log to standard output, builds an activity with the camera
 * permission and two cameras, and starts the plugin at the first file's size. It then shows each
 * JPEG named in "frames" and calls Update after each one, and calls Stop at the end.
 */
package com.zenreren.facedetection;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zenreren.facedetection.stubs.FakeCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part: calls the plugin as Unity does and shows the camera stand-in the JPEG
 * files named by -Dframes, with -Drotation as the device rotation where it is given.
 * mvn -q test -Dtest=UnityHostExample -Dframes=a.jpg,b.jpg -Drotation=90
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws IOException {
        // Prints every Log call, so the Unity messages and GL uploads appear on the console.
        ShadowLog.stream = System.out;
        System.out.println(FaceDetection.Test2("hello"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        UnityPlayer.currentActivity = activity;
        ShadowCameraManager cameras = shadowOf(activity.getSystemService(CameraManager.class));
        cameras.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());

        // Without -Dframes the property is null and split throws a NullPointerException.
        String[] frames = System.getProperty("frames").split(",");
        BufferedImage first = ImageIO.read(new File(frames[0]));
        FaceDetection plugin = new FaceDetection();
        // The texture is sized once from the first file. Later files are shown as they are.
        System.out.println("texture " + plugin.Start(first.getWidth(), first.getHeight()));
        // Opening the camera is queued on the main looper. FakeCamera.show also idles every looper
        // before handing over its frame.
        shadowOf(Looper.getMainLooper()).idle();
        String rotation = System.getProperty("rotation");
        // A value other than 0, 90, 180 or 270 makes InputImage throw, so those frames get no
        // message.
        if (rotation != null) plugin.SetDeviceRotation(Integer.parseInt(rotation));
        for (String frame : frames) {
            FakeCamera.show(Files.readAllBytes(Paths.get(frame)));
            plugin.Update();
        }
        plugin.Stop();
    }
}
