/*
 * Streams camera frames through Camera2 into an OpenGL texture for Unity and runs ML Kit face-mesh
 * detection on each frame, reporting results with UnitySendMessage. Start makes the texture, asks
 * CameraManager to open a camera and starts the capture thread. Once the device opens, its
 * callback builds a one-image JPEG ImageReader and a repeating request aimed at its surface. Each
 * frame, on the capture thread, is decoded into a Bitmap parked in an AtomicReference, which
 * Update uploads to the texture. Stop tears down the thread, session, device, reader and detector.
 */
package com.zenreren.facedetection;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.facemesh.FaceMesh;
import com.google.mlkit.vision.facemesh.FaceMeshDetection;
import com.google.mlkit.vision.facemesh.FaceMeshDetector;
import com.google.mlkit.vision.facemesh.FaceMeshDetectorOptions;
import com.google.mlkit.vision.facemesh.FaceMeshPoint;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FaceDetection
{
    private static final String TAG = "Gaprot";
    /**
     * Both stay -1 until Start sets them, and onOpened sizes the ImageReader from them, so Start
     * must run before the camera opens.
     */
    private int _cameraWidth = -1;
    private int _cameraHeight = -1;
    private CameraDevice _cameraDevice = null;               //カメラデバイスを保持
    private CameraCaptureSession _session = null;
    private ImageReader _imageReader = null;
    private Handler _captureHandler = null;
    private HandlerThread _captureThread = null;
    /**
     * Hands the newest decoded frame from the capture thread to Update; a later set replaces an
     * earlier one, so Update only sees the latest frame.
     */
    private final AtomicReference<Bitmap> _bmp = new AtomicReference<>();
    private int _textureId = -1;
    /**
     * Built on first use inside the image listener and closed and nulled by Stop, so a restart
     * builds a fresh one.
     */
    private FaceMeshDetector detector = null;
    /**
     * Passed as rotation degrees to InputImage.fromMediaImage for every frame; SetDeviceRotation
     * changes it from the next frame on.
     */
    private int deviceRotation = 270;
	
    private CameraDevice.StateCallback _cameraStateCallback = new CameraDevice.StateCallback()
    {
        @Override
        public void onOpened(CameraDevice camera)
        {
            // The reader and the session need an open device, so both are built here rather than
            // in Start; _captureHandler is set by Start right after openCamera returns.
            _cameraDevice = camera;
            _imageReader = createImageReader(_cameraWidth, _cameraHeight, _captureHandler);
            startRepeatingCapture(_captureHandler);
        }
        @Override
        public void onDisconnected(CameraDevice camera)
        {
            camera.close();
        }
        @Override
        public void onError(CameraDevice camera, int error)
        {
            // Reuses the disconnect path to close the device before logging the error code.
            onDisconnected(camera);
            Log.e(TAG, "CameraDevice.StateCallback.onError: " + error);
        }
    };
    private ImageReader.OnImageAvailableListener _onImageAvailableListener = new ImageReader.OnImageAvailableListener()
    {
        @Override
        public void onImageAvailable(ImageReader reader)
        {
            //次の画像を取得
            Image image = reader.acquireNextImage();
            //バイト配列に変換
            byte[] imageArray = imageToByteArray(image);
            // Non-JPEG frames give null, skip decoding and detection, and fall through to the
            // close below.
            if (imageArray != null)
            {
                //変換された配列をBitmapに
                _bmp.set(BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length));
                InputImage in = null;
				// A rotation or image the call rejects throws; the frame is closed and dropped,
				// since the reader holds only one image and an unclosed one would block the next.
				try{
					in = InputImage.fromMediaImage(image,deviceRotation);
				}catch(Exception e){
					image.close();
					return;
				}
				if(in == null){ image.close(); return; }
				if(detector == null){
					FaceMeshDetectorOptions options = new FaceMeshDetectorOptions.Builder()
    					.setUseCase(1)
    					.build();
					detector = FaceMeshDetection.getClient(options);
				}
				// Results arrive asynchronously on the success listener; a failure only sends a
				// log line to Unity.
				detector.process(in)
					.addOnSuccessListener(
						meshes -> SendUnityOutputTest(meshes))
					.addOnFailureListener(new OnFailureListener(){
						@Override
						public void onFailure(Exception e){
							UnityPlayer.UnitySendMessage("FromAndroid_DoNotRename", "OutputLog", "FaceDetection.java : 顔検出に失敗");
						}
					});
            }
            // Every path through this listener closes the image, which keeps the one-slot reader
            // free for the next frame.
            image.close();
        }
    };

	private void imageFromArray(byte[] array,int rotation){
		int width = 640;
		int height = 360;
		int format = ImageFormat.NV21;
		InputImage.fromByteArray(array,width,height,rotation,format);
	}

	/**
	 * Sends nothing but an error log unless exactly one face was found. For that face, the
	 * bounding box goes out as the Rect's toString text, then all mesh points as one string.
	 */
	private void SendUnityOutputTest(List<FaceMesh> meshes){
		// 顔が1つでない場合は処理しない
		if(meshes.size() != 1){
			UnityPlayer.UnitySendMessage("FromAndroid_DoNotRename", "OutputLogError", "FaceDetection.java : 検出した顔が" + meshes.size() + "個のため処理を中断");
			return;
		}
    	for(FaceMesh face : meshes){
    		UnityPlayer.UnitySendMessage("FromAndroid_DoNotRename", "OnChangeBoundingBox", face.getBoundingBox().toString());
    		List<FaceMeshPoint> points = face.getAllPoints();
    		StringBuilder sb = new StringBuilder();
    		// Each point adds "x,y,z:", so points (1.0,2.0,3.0) and (4.0,5.0,6.0) give
    		// "1.0,2.0,3.0:4.0,5.0,6.0:", with a trailing colon.
    		for(FaceMeshPoint point: points){
    			sb.append(point.getPosition().getX());
    			sb.append(",");
    			sb.append(point.getPosition().getY());
    			sb.append(",");
    			sb.append(point.getPosition().getZ());
    			sb.append(":");
    		}
    		UnityPlayer.UnitySendMessage("FromAndroid_DoNotRename", "ReceiveAllVertex", sb.toString());
    	}
    }

	/**
	 * Echoes its input with a prefix, so "abc" returns "UnityPlugin: abc".
	 */
	public static String Test2(String text){
		return "UnityPlugin: " + text;
	}

	/**
	 * Returns the GL texture id that Update later fills; createTexture issues GL calls, so this
	 * must run where a GL context is current.
	 */
	public int Start(int width, int height){
		_cameraWidth = width;
		_cameraHeight = height;
		_textureId = createTexture(width, height);
		openCamera();
		startCaptureThread();
		return _textureId;
	}

	public void Update(){
        // getAndSet(null) takes each frame once, so calls between frames find null and do nothing.
        Bitmap bmp = _bmp.getAndSet(null);
        if (bmp != null) {
            updateTexture(bmp);
            // The bitmap is not used after upload, so it is recycled at once to free its pixels.
            if (!bmp.isRecycled()) bmp.recycle();
        }
	}

	/**
	 * Steps run in order: stop repeating, close the session, the device, the reader, then the
	 * detector, which the next frame after Start makes again.
	 */
	public void Stop(){
		stopCaptureThread();
		if (_session != null)
        {
            try
            {
                _session.stopRepeating();
            }
            catch (CameraAccessException e)
            {
                Log.e(TAG, "Close: " + e.getMessage());
            }
            _session.close();
            _session = null;
        }
        if (_cameraDevice != null)
        {
            _cameraDevice.close();
            _cameraDevice = null;
        }
        if (_imageReader != null)
        {
            _imageReader.close();
            _imageReader = null;
        }
        if (detector != null)
        {
            detector.close();
            detector = null;
        }
	}

	/**
	 * Any value fromMediaImage rejects makes every frame throw and be dropped in the listener.
	 */
	public void SetDeviceRotation(int rotation){
		deviceRotation = rotation;
	}

    private void openCamera()
    {
        CameraManager manager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
        try
        {
			String[] deviceIDs = manager.getCameraIdList();
			// Takes the second camera ID; with fewer than two IDs none is opened.
			String deviceID = deviceIDs[1];
			// Without the permission nothing is opened; the request only prompts the user, so
			// Start must be called again after it is granted.
			if(UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
				manager.openCamera(deviceID,_cameraStateCallback, null);
			}
			else{
				requestCameraPermission();
			}
          
        }
        catch (CameraAccessException | ArrayIndexOutOfBoundsException e)
        {
            Log.e(TAG, "open: " + e.getMessage());
        }
    }
    /**
     * Returns the JPEG bytes of the first plane, or null for any other format.
     */
    private static byte[] imageToByteArray(Image image)
    {
        byte[] data = null;
        if (image.getFormat() == ImageFormat.JPEG)
        {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            // The array is sized to the buffer's capacity and get fills it from the current
            // position.
            data = new byte[buffer.capacity()];
            buffer.get(data);
            return data;
        }
        else
        {
            Log.e(TAG, "ImageToByteArray: 対応していない画像フォーマットです。");
            return data;
        }
    }
    /**
     * The looper exists only after start(), so the Handler must be built after it.
     */
    private void startCaptureThread()
    {
        _captureThread = new HandlerThread("Capture");
        _captureThread.start();
        _captureHandler = new Handler(_captureThread.getLooper());
    }
    private void stopCaptureThread()
    {
        _captureThread.quit();
        _captureThread = null;
        _captureHandler = null;
    }
	/**
	 * The permission result is not handled here; 200 is just the request code passed along.
	 */
	private void requestCameraPermission(){
		String[] permission = {Manifest.permission.CAMERA};
		UnityPlayer.currentActivity.requestPermissions(permission,200);
	}
    /**
     * With one image the reader cannot hand out a second until the first is closed.
     */
    private ImageReader createImageReader(int width, int height, Handler handler)
    {
        //画像を1枚だけ保持するキューイング方式
        ImageReader imageReader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
        //キャプチャイベント時のコールバックを設定
        imageReader.setOnImageAvailableListener(_onImageAvailableListener, handler);
        return imageReader;
    }
    private void startRepeatingCapture(Handler handler)
    {
        try
        {
            // The builder is made here but built only in onConfigured, after the autofocus mode is
            // set.
            final CaptureRequest.Builder captureRequestBuilder = _cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            CameraCaptureSession.StateCallback callback = new CameraCaptureSession.StateCallback()
            {
                @Override
                public void onConfigured(CameraCaptureSession session)
                {
                    // Kept so Stop can stop the repeating request and close the session.
                    _session = session;

                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                    final CaptureRequest request = captureRequestBuilder.build();
                    try
                    {
                        // Null listener and handler: frames are only consumed through the
                        // ImageReader's listener.
                        _session.setRepeatingRequest(request, null, null);
                    }
                    catch (CameraAccessException e)
                    {
                        Log.e(TAG, "onConfigured: " + e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session)
                {
                    Log.e(TAG, "キャプチャセッションの設定に失敗しました。");
                }
            };
            // The target surface must be among the session outputs, so the same reader surface is
            // passed to both.
            captureRequestBuilder.addTarget(_imageReader.getSurface());
            _cameraDevice.createCaptureSession(Arrays.asList(_imageReader.getSurface()), callback, handler);
        }
        catch (CameraAccessException e)
        {
            Log.e(TAG, "startRepeatingCapture: " + e.getMessage());
        }
    }
    private int createTexture(int width, int height)
    {
        // Allocates a width by height texture filled from a blank RGB_565 bitmap, so it has
        // storage before the first frame arrives.
        int textureId;
        // 一時的なBitmapオブジェクトを作成
        Bitmap tmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        // テクスチャIDを保持する配列を作成
        int[] textureIds = new int[1];

        // OpenGL ESのテクスチャユニットをアクティブに設定
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // テクスチャを生成し、その参照IDをtextureIdsに格納
        GLES20.glGenTextures(1, textureIds, 0);

        // 生成されたテクスチャのIDを取得
        textureId = textureIds[0];
        
        // 生成されたテクスチャをバインドし、以降のGLES20.glTexParameteriやGLUtils.texImage2D呼び出しがこのテクスチャに対して行われる
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // テクスチャを縮小する際のフィルタを設定（線形補間を使用）
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

        // テクスチャを拡大する際のフィルタを設定（線形補間を使用）
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // テクスチャが読み込まれる前の、一時的なBitmapを使ってテクスチャを初期化
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tmp, 0);

        // 一時的なBitmapがまだ破棄されていない場合は破棄
        if (!tmp.isRecycled()) tmp.recycle();

        // 生成したテクスチャIDを返す
        return textureId;
    }
    /**
     * Rebinds the texture and replaces its whole image with the bitmap on each call, so the size
     * follows the decoded frame rather than the size used in createTexture.
     */
    private void updateTexture(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            Log.d(TAG, "updateTexture: Bitmap is null");
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }
}
