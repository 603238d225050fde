package com.telsaro.lib.android.simplecamera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's live preview on its surface while that surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private final static String TAG = CameraPreview.class.getSimpleName();

	private final Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is restarted on the new surface; stopping one that never started is harmless.
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			Log.d(TAG, "Error stopping camera preview: " + e.getMessage());
		}
		startPreview(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// SimpleCameraActivity releases the camera itself.
	}

	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}
}
