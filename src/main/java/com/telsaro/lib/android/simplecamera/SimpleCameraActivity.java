/*
 * Runs a full-screen camera screen that opens the front or back camera as the launching intent
 * asks and shows its preview. It takes one picture, either on the first preview frame or by
 * button, writes the JPEG bytes to a timestamped file in the app cache folder and finishes with
 * that file's path and a rotation in degrees. onCreate reads the intent extras and configures the
 * camera. tomarLaFoto computes the rotation from the angle kept by the orientation listener, and
 * the picture callback writes the file. Each result goes through returnToActivityWithResult, which
 * releases the camera and finishes; onPause releases the camera and onResume reopens it and
 * rebuilds the preview.
 */
package com.telsaro.lib.android.simplecamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.telsaro.services.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Makes use of the Camera hardware on the device to take a picture, save it
 * to a file and return the path of that file.
 * 
 */
public class SimpleCameraActivity extends Activity {
	private final static String TAG = SimpleCameraActivity.class.getSimpleName();

	/**
	 * Subfolder of the app cache directory where every picture file goes;
	 * crearFileVacioParaAlmacenarImagen creates it on demand.
	 */
	private final static String SIMPLE_CAMERA_FOLDER = "SimpleCameraPhotos";

	/** Frees each shutter or focus sound's player once it has played. */
	private static final MediaPlayer.OnCompletionListener LIBERAR_AL_TERMINAR = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			mp.release();
		}
	};

	/**
	 * Keys of the launching intent's extras read in onCreate; a missing int key reads as 0 and a
	 * missing boolean as false.
	 */
	private static final String INTENT_PARAMETER_NAME_QUALITY = "quality";
	private static final String INTENT_PARAMETER_NAME_ENCODING_TYPE = "encodingType";
	private static final String INTENT_PARAMETER_NAME_MODO_AUTO = "modoAuto";
	private static final String INTENT_PARAMETER_NAME_CAMARA_FRONTAL = "camaraFrontal";
	private static final String INTENT_PARAMETER_NAME_WIDTH = "width";
	private static final String INTENT_PARAMETER_NAME_HEIGHT = "height";

	/**
	 * Values of the encodingType extra; in this class they only choose the file extension, and the
	 * bytes written are whatever the camera delivers.
	 */
	private static final int ENCODING_TYPE_JPEG = 0;
	private static final int ENCODING_TYPE_PNG = 1;

	private static final String BITMAP_CACHE_KEY = "1";
	private static final boolean usarPreviewFotos = false;

	private Camera mCamera;
	private CameraPreview mPreview;
	private Button captureButton;
	private Button flashButton;
	/**
	 * Tracks which flash mode the flash button last applied; each tap flips it between on and off.
	 */
	private boolean flashActivo;
	private ViewSwitcher viewSwitcher;
	private LruCache<String, Bitmap> mMemoryCache;

	private int quality;
	private int encodingType;
	private boolean modoAuto;
	private boolean camaraFrontal;
	private int targetWidth;
	private int targetHeight;
	/**
	 * Latest angle from the orientation listener, 0 to 359, or -1 when the device lies flat; it is
	 * read only when a picture is taken.
	 */
	private int orientacionDelAcelerometro;
	OrientationEventListener myOrientationEventListener;
	/**
	 * Rotation in degrees handed to the caller with the picture; setCameraParameters sets it and
	 * ajustarRotacionCamara overwrites it just before each capture.
	 */
	private int needsRotation = -1;
	private Bitmap bitmapInicial;
	/** Set by the first tap, so that a second one is ignored until the picture arrives. */
	private boolean tomandoFoto;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.layout_simple_camera);

		flashActivo = false;

		// Obtengo los valores configuraciones del intent entrante
		quality = getIntent().getExtras().getInt(INTENT_PARAMETER_NAME_QUALITY);
		encodingType = getIntent().getExtras().getInt(
				INTENT_PARAMETER_NAME_ENCODING_TYPE);
		modoAuto = getIntent().getExtras().getBoolean(
				INTENT_PARAMETER_NAME_MODO_AUTO);
		camaraFrontal = getIntent().getExtras().getBoolean(
				INTENT_PARAMETER_NAME_CAMARA_FRONTAL);
		targetWidth = getIntent().getExtras()
				.getInt(INTENT_PARAMETER_NAME_WIDTH);
		targetHeight = getIntent().getExtras().getInt(
				INTENT_PARAMETER_NAME_HEIGHT);

		viewSwitcher = findViewById(R.id.viewSwitcher);

		// Creo la instancia de la cámara; sin cámara delantera se usa la trasera
		camaraFrontal = camaraFrontal && getFrontCameraId() != -1;
		if (camaraFrontal) {
			mCamera = getCameraFrontInstance(getFrontCameraId());
		} else {

			mCamera = getCameraInstance();
		}
		if (mCamera == null) {
			// In use by another app or missing: the caller is told the photo was cancelled.
			returnToActivityWithResult(Activity.RESULT_CANCELED, null, -1);
			return;
		}
		// Applies focus, flash, JPEG quality, display orientation and picture size to the camera
		// that was just opened.
		setCameraParameters();

		// Creo la vista donde se renderizar. la previsualizacion de la camara
		mPreview = new CameraPreview(this, mCamera);
		FrameLayout frame = findViewById(R.id.camera_preview);
		frame.addView(mPreview);

		// In auto mode no buttons are wired; a one-shot callback fires for a single preview frame,
		// so the capture is triggered once.
		if (modoAuto) {
			PreviewCallback previewCallback = new PreviewCallback() {

				public void onPreviewFrame(byte[] data, Camera camera) {
					tomarLaFoto();
				}
			};
			mCamera.setOneShotPreviewCallback(previewCallback);
		} else {
			captureButton = findViewById(R.id.button_capture);
			captureButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					tomarLaFoto();
				}
			});

			// Obtengo el botón del flash
			flashButton = findViewById(R.id.button_flash);
			// The front camera gets no flash button, so flash toggling only ever reaches the back
			// camera.
			if (camaraFrontal) {
				flashButton.setVisibility(View.GONE);
			} else {
				flashButton.setVisibility(View.VISIBLE);
			}
			flashButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if (flashActivo) {
						flashActivo = false;
						flashButton.setText("FLASH OFF");
						// Parameters are read fresh and written back, so the other settings from
						// setCameraParameters are kept.
						Parameters parameters = mCamera.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						mCamera.setParameters(parameters);
					} else {
						flashActivo = true;
						flashButton.setText("FLASH ON");
						Parameters parameters = mCamera.getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
						mCamera.setParameters(parameters);
					}
				}
			});
			// A long press only runs autofocus and plays the focus sound on success; returning
			// true consumes the press so the click listener does not also take the picture.
			captureButton.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View view) {
					mCamera.autoFocus(new AutoFocusCallback() {

						public void onAutoFocus(boolean exito, Camera camera) {
							Log.e(TAG, "Autofoco: " + exito);

							if (exito) {
								focusedSound();
							}
						}
					});
					return true;

				}
			});
		}

		// Creo una instancia que escucha los cambios de orientacion en el
		// dispositivo
		myOrientationEventListener = new OrientationEventListener(
				this, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				orientacionDelAcelerometro = orientation;
			}
		};

		// Without a usable sensor the angle stays 0, which ajustarRotacionCamara treats as
		// portrait.
		if (myOrientationEventListener.canDetectOrientation()) {
			Log.d(TAG, "SI PUEDO DETECTAR LA ORIENTACION");
			myOrientationEventListener.enable();
		} else {
			Log.d(TAG, "NO PUEDO DETECTAR LA ORIENTACION");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The listener is null when onCreate returned early because no camera opened.
		if (myOrientationEventListener != null) {
			myOrientationEventListener.disable();
		}
	}

	/**
	 * Turns the last accelerometer angle into a quarter turn, combines it with the camera's
	 * mounting angle, stores the result in needsRotation and applies it to the preview.
	 */
	private void ajustarRotacionCamara() {
		int rotation = 0;
		int degrees = 0;
		CameraInfo info = null;

		if (camaraFrontal) {
			info = getFrontCameraInfo();
		} else {
			info = getBackCameraInfo();
		}

		// Angles are bucketed around each quarter: 300 and 30 give 0, 100 gives 90, 200 gives 180
		// and 250 gives 270; -1 matches no branch and leaves 0.
		if (orientacionDelAcelerometro > 315
				|| orientacionDelAcelerometro <= 45) {
			// Normal portrait orientation
			degrees = 0;
		} else if (orientacionDelAcelerometro > 45
				&& orientacionDelAcelerometro <= 135) {
			// Horizontal normal. Flipped 90 degrees to the right from portrait
			degrees = 90;
		} else if (orientacionDelAcelerometro > 135
				&& orientacionDelAcelerometro <= 225) {
			// Landscape upside down.
			degrees = 180;
		} else if (orientacionDelAcelerometro > 225
				&& orientacionDelAcelerometro <= 315) {
			// Flipped 90 degrees to the left of portrait.
			degrees = 270;
		}

		// Front camera mounted at 270 with degrees 0 gives (270+180)%360 = 90, then (360-90)%360 =
		// 270. Back camera mounted at 90 with degrees 90 gives (90+90+360)%360 = 180.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (info.orientation - (degrees) + 180) % 360;
			rotation = (360 - rotation) % 360;
		} else { // back-facing
			rotation = (info.orientation + degrees + 360) % 360;
		}
		needsRotation = rotation;
		mCamera.setDisplayOrientation(rotation);
	}

	/**
	 * The guard turns repeat taps or callbacks into no-ops until the activity finishes or onResume
	 * clears the flag.
	 */
	private void tomarLaFoto() {
		if (tomandoFoto) {
			return;
		}
		tomandoFoto = true;
		// Rotation is recomputed from the current device angle, so the value returned matches how
		// the phone was held at the shot.
		ajustarRotacionCamara();
		// Only the third callback, which receives the compressed JPEG, is given; the shutter and
		// raw callbacks are skipped.
		mCamera.takePicture(null, null, new PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {

				shootSound();
				// Obtengo un descriptor del file al que vamos a escribir
				File pictureFile = crearFileVacioParaAlmacenarImagen();

				if (pictureFile == null) {
					Log.d(TAG,
							"Error creating media file, check storage permissions: ");
					returnToActivityWithResult(
							Activity.RESULT_CANCELED, null, -1);
				} else {
					Log.d(TAG, "Se ha creado el pictureFile");
				}

				// Escribimos el file
				try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
					fos.write(data);
					fos.close();
					Log.d(TAG,
							"La needsRotation antes de returnToActivityWithResult vale: "
									+ needsRotation);
					returnToActivityWithResult(Activity.RESULT_OK,
							pictureFile.getAbsolutePath(), needsRotation);

				} catch (Exception e) {
					Log.d(TAG, "Error accessing file: " + e.getMessage());
					returnToActivityWithResult(
							Activity.RESULT_CANCELED, null, -1);
				}

			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is freed whenever the activity leaves the foreground; onResume opens it again.
		releaseCamera(); // release the camera immediately on pause event
		bitmapInicial = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mCamera is null here only after a pause; on the first resume after onCreate it is
		// already open and nothing is redone.
		if (mCamera == null) {
			mCamera = camaraFrontal ? getCameraFrontInstance(getFrontCameraId()) : getCameraInstance();
			if (mCamera == null) {
				returnToActivityWithResult(Activity.RESULT_CANCELED, null, -1);
				return;
			}
			setCameraParameters();
			// A picture asked for before the pause never arrives from the released camera.
			tomandoFoto = false;
			FrameLayout frame = findViewById(R.id.camera_preview);
			// The old preview is bound to the released camera, so it is swapped for a new one on
			// the reopened camera.
			frame.removeView(mPreview);
			mPreview = new CameraPreview(this, mCamera);
			frame.addView(mPreview);
		}
	}

	/**
	 * Stores the bitmap only if the key has no entry yet, so the first bitmap put under a key is
	 * kept.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/** A safe way to get an instance of the Camera object. */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open();
		} catch (Exception e) {
			Log.e(TAG, "failed to open Camera");
		}
		return c;
	}

	public static Camera getCameraFrontInstance(int id) {
		Camera c = null;
		try {
			c = Camera.open(id);
		} catch (Exception e) {
			Log.e(TAG, "failed to open Camera");
		}
		return c;
	}

	/**
	 * Scans every camera without stopping, so with several front cameras the highest index is
	 * returned; -1 means none.
	 */
	private int getFrontCameraId() {
		int cameraId = -1;
		// Search for the front facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
			}
		}
		return cameraId;
	}

	/**
	 * Takes the first back-facing index and fills a fresh CameraInfo for it.
	 */
	private CameraInfo getBackCameraInfo() {
		int cameraId = -1;
		// Search for the back facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}

	/**
	 * Unlike getFrontCameraId, this stops at the first front-facing index.
	 */
	private CameraInfo getFrontCameraInfo() {
		int cameraId = -1;
		// Search for the front facing camera
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info;
	}

	private void setCameraParameters() {

		Camera.Parameters parametros = mCamera.getParameters();
		// hay algunos que no informan los modos
		if (parametros.getSupportedFocusModes() != null
				&& parametros.getSupportedFocusModes().contains(
						Camera.Parameters.FOCUS_MODE_AUTO)) {
			parametros.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		// hay algunos que no informan los modos
		if (parametros.getSupportedFlashModes() != null
				&& parametros.getSupportedFlashModes().contains(
						Camera.Parameters.FLASH_MODE_AUTO)) {
			parametros.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		}

		Log.d(TAG, "La quality que se ha configurado es: " + quality);
		// quality comes straight from the intent; with the extra missing it is 0.
		parametros.setJpegQuality(quality);
		CameraInfo info = null;
		if (camaraFrontal) {
			info = getFrontCameraInfo();
		} else {
			info = getBackCameraInfo();
		}

		// Here the angle comes from the display rotation, not the accelerometer, so it reflects
		// the screen orientation at setup time.
		int rotation = this.getWindowManager().getDefaultDisplay()
				.getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int correction = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			Log.d(TAG, "En setCameraParameters la info.orientation para la c\u00e1mara delantera es: "
					+ info.orientation);
			Log.d(TAG, "En setCameraParameters los rotationDegrees para la c\u00e1mara delantera son: "
					+ degrees);
			// Front camera mounted at 270 with the display at ROTATION_90 gives (270-90+180)%360 =
			// 0, then (360-0)%360 = 0.
			correction = (info.orientation - degrees + 180) % 360;
			correction = (360 - correction) % 360;
		} else { // back-facing
			Log.d(TAG, "En setCameraParameters la info.orientation para la c\u00e1mara trasera es: "
					+ info.orientation);
			Log.d(TAG, "En setCameraParameters los rotationDegrees para la c\u00e1mara trasera son: "
					+ degrees);
			// Back camera mounted at 90 with ROTATION_0 gives (90-0+360)%360 = 90; adding 360
			// keeps the value non-negative before the modulo.
			correction = (info.orientation - degrees + 360) % 360;
		}
		needsRotation = correction;
		Log.d(TAG, "La correction antes de setDisplayOrientation es: "
				+ correction);
		mCamera.setDisplayOrientation(correction);

		Log.d(TAG, "El tama\u00f1o que se quiere para la foto es: " + targetHeight
				+ "x" + targetWidth);

		// list<Size>
		Size tamanioPicture = null;
		List<Size> supportedSizes = parametros.getSupportedPictureSizes();
		int smallestDist = 0;
		// Picks the supported size whose width is closest to targetWidth, ignoring height; the
		// strict < keeps the earlier size on ties. A target of 1000 with widths 1280, 960 and 640
		// gives distances 280, 40 and 360, so 960 wins.
		for (int i = 0, len = supportedSizes.size(); i < len; i++) {
			Size tamanio = supportedSizes.get(i);

			Log.d(TAG,
					"Tamanio soportado: " + tamanio.height + "x"
							+ tamanio.width);

			// Busca el tamaño cuyo ancho es el más cercano al pedido
			if (i == 0) {
				smallestDist = Math.abs(tamanio.width - targetWidth);
				tamanioPicture = tamanio;
			}
			if (Math.abs(tamanio.width - targetWidth) < smallestDist) {
				smallestDist = Math.abs(tamanio.width - targetWidth);
				tamanioPicture = tamanio;
			}
		}

		Log.d(TAG, "Size optimo: " + tamanioPicture.height + "x"
				+ tamanioPicture.width);
		parametros.setPictureSize(tamanioPicture.width,
				tamanioPicture.height);
		mCamera.setParameters(parametros);
	}

	/**
	 * Puts the path and rotation in the result intent (null and -1 on cancel), then releases the
	 * camera and finishes in the finally block, even if building the result fails.
	 */
	private void returnToActivityWithResult(int resultCode, String filePath,
			int rotation) {

		try {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("data", filePath);
			returnIntent.putExtra("rotation", rotation);
			setResult(resultCode, returnIntent);
		} catch (Exception e) {
			setResult(resultCode, null);
		} finally {
			releaseCamera();
			this.finish();
		}
	}

	/**
	 * Returns a File handle only; nothing exists on disk until the stream opens it. The name is
	 * IMG_ plus the local time to the second plus .jpg or .png.
	 */
	private File crearFileVacioParaAlmacenarImagen() {

		File mediaStorageDir = new File(this.getApplicationContext()
				.getCacheDir(), SIMPLE_CAMERA_FOLDER);
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(TAG, "Failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = null;

		// An encodingType other than 0 or 1 leaves mediaFile null, which the picture callback logs
		// as a failure.
		if (encodingType == ENCODING_TYPE_JPEG) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (encodingType == ENCODING_TYPE_PNG) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".png");
		}

		return mediaFile;
	}

	/**
	 * Plays the system click sound only when the notification stream volume is not zero; any error
	 * is logged and otherwise ignored, so a sound problem does not stop the capture.
	 */
	public void shootSound() {
		try {
			AudioManager audioManager = (AudioManager) this.getApplicationContext()
					.getSystemService(Context.AUDIO_SERVICE);
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

			if (volume != 0) {
				MediaPlayer shootMP = MediaPlayer.create(this
						.getApplicationContext(),
						Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));

				if (shootMP != null) {
					// The shared listener releases the player after playback, since no field keeps
					// a reference to it.
					shootMP.setOnCompletionListener(LIBERAR_AL_TERMINAR);
					shootMP.start();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Excepci\u00f3n al reproducir sonido: " + e.getMessage());
		}
	}

	/**
	 * Works like shootSound but plays the autofocus sound.
	 */
	public void focusedSound() {
		try {
			AudioManager audioManager = (AudioManager) this.getApplicationContext()
					.getSystemService(Context.AUDIO_SERVICE);
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

			if (volume != 0) {
				MediaPlayer focusMP = MediaPlayer.create(this
						.getApplicationContext(),
						Uri.parse("file:///system/media/audio/ui/Auto_focus.ogg"));

				if (focusMP != null) {
					focusMP.setOnCompletionListener(LIBERAR_AL_TERMINAR);
					focusMP.start();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Excepci\u00f3n al reproducir sonido: " + e.getMessage());
		}
	}

	@Override
	public void onBackPressed() {
		// returnToActivityWithResult releases the camera again; releaseCamera does nothing once
		// mCamera is null.
		releaseCamera();
		returnToActivityWithResult(Activity.RESULT_CANCELED, null, -1);
	}

	/**
	 * Setting the field to null is what tells onResume to reopen the camera.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			// release the camera for other applications
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Decodes the whole byte array and returns null when the bytes are not a decodable image.
	 */
	private Bitmap crearBitmapPreliminar(byte[] byteImagen) {
		// Inicializo el bitmap con datos de byteImagen
		return BitmapFactory.decodeByteArray(byteImagen, 0, byteImagen.length);
	}

	/**
	 * Starts at 90 degrees when the screen is at ROTATION_0, otherwise 0, and an EXIF tag of 90,
	 * 180 or 270 overrides that; a normal or missing tag keeps the screen-based value.
	 * createBitmap then returns a filtered, rotated copy.
	 */
	private Bitmap rotarBitmapPreliminar(Bitmap bitmap, String filePath)
			throws IOException {

		WindowManager wManager = this.getWindowManager();
		Display display = wManager.getDefaultDisplay();
		int rotation = display.getRotation();
		int degrees = rotation == Surface.ROTATION_0 ? 90 : 0;

		ExifInterface exif = new ExifInterface(filePath);

		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);

		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		}

		Matrix mat = new Matrix();
		mat.postRotate(degrees);

		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), mat, true);
	}

}
