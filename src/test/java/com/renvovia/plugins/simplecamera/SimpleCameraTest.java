/*
 * Drives the camera plug-in end to end under Robolectric. A TAKE_PHOTO call on the plug-in starts
 * an Intent for a result, and the test opens SimpleCameraActivity with that Intent and acts on its
 * buttons or keys. It then hands the finished activity's result back to MainActivity, whose
 * plug-in answers through MainActivityTest.Answer. Some tests skip the camera screen and deliver a
 * prepared result directly. The helpers are used in that order: takePhoto, then openCamera, then
 * answerWith.
 */
package com.renvovia.plugins.simplecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;

import com.telsaro.lib.android.simplecamera.SimpleCameraActivity;
import com.telsaro.services.MainActivity;
import com.telsaro.services.MainActivityTest;
import com.telsaro.services.R;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SimpleCameraTest {

    private MainActivity main;
    private MainActivityTest.Answer answer;

    @Before
    public void startApp() {
        // Registers one back-facing camera with id 0 before the app starts. No front-facing camera
        // is added in this class, which withoutAFrontCameraTheBackOneTakesThePhoto relies on.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer = new MainActivityTest.Answer();
    }

    /** Asks the plug-in for a photo as the web layer does; answers the Intent it started. */
    private Intent takePhoto(String args) throws Exception {
        // The plug-in must claim the action by returning true. Its answer arrives later in answer,
        // once the started activity's result comes back.
        assertTrue(MainActivityTest.plugins(main).getPlugin("SimpleCamera").execute("TAKE_PHOTO", new JSONArray(args), answer));
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    private SimpleCameraActivity openCamera(Intent started) {
        // Starts the activity with a copy of the request Intent, so the activity cannot alter the
        // Intent the caller later hands to receiveResult.
        return Robolectric.buildActivity(SimpleCameraActivity.class, new Intent(started)).setup().get();
    }

    private static Camera cameraOf(SimpleCameraActivity activity) {
        // Reads the activity's private mCamera field by reflection, so tests can inspect the
        // Camera parameters the screen set.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    private PluginResult answerWith(Intent started, Activity finished) throws Exception {
        // The camera screen must have finished itself. Its result code and Intent are then fed to
        // MainActivity as if Android returned them, which leads to the plug-in answer that await
        // waits for, up to ten seconds.
        assertTrue(finished.isFinishing());
        shadowOf(main).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return answer.await();
    }

    @Test
    public void theCameraScreenTakesThePhotoAndThePluginAnswersItsPath() throws Exception {
        Intent started = takePhoto("[80, 1, 640, 480, 0]");
        // The started Intent must resolve, through the manifest, to the camera screen.
        assertEquals(SimpleCameraActivity.class.getName(),
                main.getPackageManager().resolveActivity(started, 0).activityInfo.name);

        SimpleCameraActivity camera = openCamera(started);
        camera.findViewById(R.id.button_capture).performClick();
        PluginResult result = answerWith(started, camera);

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        File photo = new File(result.getStrMessage());
        assertTrue(photo.exists());
        // With these arguments the answer is the photo's file path, and the file must sit directly
        // in the SimpleCameraPhotos folder of the cache directory.
        assertEquals(new File(main.getCacheDir(), "SimpleCameraPhotos"), photo.getParentFile());
    }

    /** The camera screen's answer for a 400x300 photo that it took and turned 90 degrees. */
    private Intent photoTaken(File photo) throws Exception {
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real JPEG so the plug-in has a decodable photo; 90 is only the encoding
            // quality.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // These extras stand for what the camera screen sends back: the path under data and the
        // turn in degrees under rotation.
        return new Intent().putExtra("data", photo.getAbsolutePath()).putExtra("rotation", 90);
    }

    @Test
    public void theBase64AnswerIsThePhotoScaledToTheTargetAndRotated() throws Exception {
        // Here the answer is Base64 JPEG text rather than a path. The expected 150x200 equals the
        // 400x300 photo halved to 200x150, matching the 200 in these arguments, then turned 90
        // degrees, which swaps the sides.
        Intent started = takePhoto("[90, 0, 200, 100, 0]");
        File photo = new File(main.getCacheDir(), "made-by-test.jpg");

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, photoTaken(photo));
        byte[] jpeg = Base64.decode(answer.await().getStrMessage(), Base64.DEFAULT);

        Bitmap answered = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(150, answered.getWidth());
        assertEquals(200, answered.getHeight());
        // The plug-in must delete the photo file once it has answered with its contents.
        assertFalse(photo.exists());
    }

    @Test
    public void aPhotoThatCannotBeScaledIsAnError() throws Exception {
        // With zeros where the previous test passed 200 and 100, scaling the same photo must fail
        // and the answer is ERROR.
        Intent started = takePhoto("[50, 0, 0, 0, 0]");

        shadowOf(main).receiveResult(started, Activity.RESULT_OK, photoTaken(new File(main.getCacheDir(), "made-by-test.jpg")));

        assertEquals(PluginResult.Status.ERROR.ordinal(), answer.await().getStatus());
    }

    @Test
    public void afterAPauseTwoQuickTapsTakeOnePhoto() throws Exception {
        Intent started = takePhoto("[80, 1, 640, 480, 0]");
        ActivityController<SimpleCameraActivity> controller =
                Robolectric.buildActivity(SimpleCameraActivity.class, new Intent(started)).setup();

        // A pause and a resume come first. Two clicks in a row must then still leave one finished
        // result with OK status.
        controller.pause().resume();
        controller.get().findViewById(R.id.button_capture).performClick();
        controller.get().findViewById(R.id.button_capture).performClick();

        assertEquals(PluginResult.Status.OK.ordinal(), answerWith(started, controller.get()).getStatus());
    }

    @Test
    public void withoutAFrontCameraTheBackOneTakesThePhoto() throws Exception {
        Intent started = takePhoto("[80, 1, 640, 480, 0]");
        // The extra asks for the front camera, but only a back one is registered, so the screen
        // must use that one and still answer OK.
        SimpleCameraActivity camera = openCamera(new Intent(started).putExtra("camaraFrontal", true));

        camera.findViewById(R.id.button_capture).performClick();

        assertEquals(PluginResult.Status.OK.ordinal(), answerWith(started, camera).getStatus());
    }

    /** A camera that another app holds: it can't be opened. */
    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Replaces Camera.open for the annotated test, so every attempt to open the camera
            // throws.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void aCameraThatCannotBeOpenedCancels() throws Exception {
        // An empty argument array still starts the camera screen. When the camera cannot be
        // opened, the screen finishes by itself and the answer message is Cancelado.
        Intent started = takePhoto("[]");

        PluginResult result = answerWith(started, openCamera(started));

        assertEquals("Cancelado", result.getStrMessage());
    }

    @Test
    public void theBackKeyCancels() throws Exception {
        Intent started = takePhoto("[]");
        SimpleCameraActivity camera = openCamera(started);

        // Back must finish the screen with an ERROR answer carrying the same Cancelado message as
        // a failed open.
        camera.onBackPressed();

        PluginResult result = answerWith(started, camera);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Cancelado", result.getStrMessage());
    }

    @Test
    public void theFlashButtonTogglesTheFlash() throws Exception {
        SimpleCameraActivity camera = openCamera(takePhoto("[]"));

        // Each click flips the flash mode, which is read back from the Camera parameters the
        // screen set: first ON, then OFF again.
        camera.findViewById(R.id.button_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, cameraOf(camera).getParameters().getFlashMode());
        camera.findViewById(R.id.button_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraOf(camera).getParameters().getFlashMode());
    }

    @Test
    public void thePictureSizeIsTheOneClosestToTheTargetWidth() throws Exception {
        // For these arguments the screen must set 640x480; by the test's name, that is the
        // supported size whose width is nearest 700.
        SimpleCameraActivity camera = openCamera(takePhoto("[50, 0, 700, 500]"));

        Camera.Size size = cameraOf(camera).getParameters().getPictureSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
    }
}
