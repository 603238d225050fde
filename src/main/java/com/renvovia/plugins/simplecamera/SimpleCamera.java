/*
 * Cordova plugin that takes a photo by starting an external activity for a custom camera intent,
 * then returns the result to JavaScript. execute reads the options into fields, using a default
 * for any missing entry, and takePhoto sends quality, encoding and size as intent extras. When the
 * activity returns, onActivityResult moves the work onto the Cordova thread pool and reads the
 * photo's file path and rotation from the result extras. For DATA_URL the file is read, scaled,
 * rotated, encoded as Base64 and deleted; for the URI types the file is rotated in place and its
 * path is returned.
 */
package com.renvovia.plugins.simplecamera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleCamera extends CordovaPlugin {

    private static final String TAG = SimpleCamera.class.getSimpleName();
    /**
     * Only this action name is accepted; any other answers an error and makes execute return
     * false.
     */
    private static final String ACTION_PHOTO = "TAKE_PHOTO";

    /**
     * Replaced by each execute call, so the pooled result handler replies through the context
     * stored by the latest call.
     */
    private CallbackContext cbContext;

    // Nombre de los parametros que se envian como parte del intent (origen de datos externo)
    private static final String INTENT_PARAMETER_NAME_QUALITY = "quality";
    private static final String INTENT_PARAMETER_NAME_DESTINATION_TYPE = "destinationType";
    private static final String INTENT_PARAMETER_NAME_WIDTH = "width";
    private static final String INTENT_PARAMETER_NAME_HEIGHT = "height";
    private static final String INTENT_PARAMETER_NAME_ENCODING_TYPE = "encodingType";
    private static final String INTENT_PARAMETER_NAME_MODO_AUTO = "modoAuto";
    private static final String INTENT_PARAMETER_NAME_CAMARA_FRONTAL = "camaraFrontal";

    //Constantes
    private static final int DATA_URL = 0;
    /**
     * Values for destinationType: DATA_URL returns Base64 text, while FILE_URI and NATIVE_URI both
     * return the file path.
     */
    private static final int FILE_URI = 1;
    private static final int NATIVE_URI = 2;
    private static final int DEFAULT_QUALITY = 50;
    private static final int ENCODING_TYPE_JPEG = 0;
    private static final int ENCODING_TYPE_PNG = 1;
    private static final int DEFAULT_IMAGE_WIDTH = 640;
    private static final int DEFAULT_IMAGE_HEIGHT = 480;
    private static final String DATA = "data";
    public static final String ERROR = "error";
    public static final String CANCELLED = "cancelled";
    /**
     * Passed to startActivityForResult and checked again in onActivityResult, so that result
     * handling runs only for this plugin's request.
     */
    public static final int REQUEST_CODE = 918171;

    /**
     * Set by execute and read later on a pool thread during result handling, so the options of the
     * last call decide how the photo is processed.
     */
    private int quality;
    private int encodingType;
    private int targetWidth;
    private int targetHeight;
    private int destinationType;

    // Nombre con el que estará visible el intent dentro de otras aplicaciones
    private static final String CAMERA_INTENT = "com.renvovia.plugins.simplecamera.services.TAKE_PHOTO";

    public String callback; //id del callback

    @Override
    public boolean execute(final String action, final JSONArray inputs, final CallbackContext callbackContext) {
        //Establecemos el callback para el Thread
        cbContext = callbackContext;

        //quality, destinationType, targetWidth, targetHeight, encodingType
        if (action.equals(ACTION_PHOTO)) {
            // Defaults are set first, so any argument that is missing or not an int keeps its
            // default; for example, inputs [80] give quality 80 at 640x480 as JPEG DATA_URL.
            quality = DEFAULT_QUALITY;
            destinationType = DATA_URL;
            targetWidth = DEFAULT_IMAGE_WIDTH;
            targetHeight = DEFAULT_IMAGE_HEIGHT;
            encodingType = ENCODING_TYPE_JPEG;
            // Each index is read in its own try, so one bad entry does not stop the later ones
            // from being read.
            try {
                quality = inputs.getInt(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                destinationType = inputs.getInt(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                targetWidth = inputs.getInt(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                targetHeight= inputs.getInt(3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                encodingType = inputs.getInt(4);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // destinationType is not sent in the intent; it stays in the field until the result
            // comes back.
            takePhoto(quality, destinationType, targetWidth, targetHeight, encodingType);
            return true;
        } else {
            callbackContext.error("Invalid Action");
            return false;
        }
    }

    public void takePhoto(int quality, int destinationType, int targetWidth, int targetHeight, int encodingType) {
        Intent intent = new Intent(CAMERA_INTENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_PARAMETER_NAME_QUALITY, quality);
        intent.putExtra(INTENT_PARAMETER_NAME_ENCODING_TYPE, encodingType);
        // The auto mode and front camera extras are always sent as false.
        intent.putExtra(INTENT_PARAMETER_NAME_MODO_AUTO, false);
        intent.putExtra(INTENT_PARAMETER_NAME_CAMARA_FRONTAL, false);
        intent.putExtra(INTENT_PARAMETER_NAME_HEIGHT, targetHeight);
        intent.putExtra(INTENT_PARAMETER_NAME_WIDTH, targetWidth);
        cordova.startActivityForResult(this, intent, REQUEST_CODE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        //Threads the android way!
        cordova.getThreadPool().execute(new Runnable(){
            @Override
            public void run(){
                if (requestCode == REQUEST_CODE) {
                    if (resultCode == Activity.RESULT_OK) {
                        try {

                            // The result must carry the photo's file path as a String under
                            // "data"; any exception in this block, including a null intent or
                            // missing extras, ends as an error callback carrying its text.
                            Object data = intent.getExtras().get("data");
                            if (data instanceof String) {
                                String path = (String) data;
                                // -1 marks a missing rotation extra; both -1 and 0 skip rotation
                                // later.
                                int rotation = intent.getIntExtra("rotation", -1);

                                if (destinationType == DATA_URL) {
                                    // Lectura del fichero de imagen tomada por la cámara
                                    File fileImagen = new File(path);
                                    // If the file cannot be opened, its length of 0 gives an empty
                                    // buffer, and decoding that fails before the scaling try
                                    // block, which reaches the catch below.
                                    byte[] infoFichero = leerFicheroFoto(fileImagen);
                                    String sBase64 = obtenerImagenBase64(infoFichero, rotation);
                                    // Borrado del fichero de imagen
                                    if (fileImagen.delete()) {
                                        LOG.e(TAG, "Fichero de imagen borrado tras su procesamiento!");
                                    }
                                    if (sBase64 == null) {
                                        cbContext.error("Error al escalar o rotar la imagen");
                                    } else {
                                        cbContext.success(sBase64);
                                    }
                                } else if (destinationType == FILE_URI || destinationType == NATIVE_URI) {
                                    // The file is overwritten in place before its path is
                                    // returned, so the caller reads the corrected image.
                                    corregirRotacion(path, rotation);
                                    cbContext.success(path);
                                }
                            } else {
                                cbContext.error("Data is not string");
                            }
                        } catch (Exception e) {
                            cbContext.error(e.toString());
                        }

                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        JSONObject js = new JSONObject();
                        try {
                            js.put(DATA, "");
                            js.put(CANCELLED, true);
                        } catch (JSONException e) {}
                        cbContext.error("Cancelado");
                    } else {
                        cbContext.error("Invalid Activity");
                    }
                }
            }
        });

    }

    private byte[] leerFicheroFoto(File ficheroFoto) {

        // The buffer is sized from the file length, so this is limited to files whose size fits in
        // an int.
        byte[] buffer = new byte[(int) ficheroFoto.length()];
        BufferedInputStream input = null;

        try {
            input = new BufferedInputStream(new FileInputStream(ficheroFoto));

            input.read(buffer, 0, buffer.length);
            input.close();
        } catch (FileNotFoundException e) {
            LOG.e(TAG, e.getMessage());
        } catch (IOException e) {
            LOG.e(TAG, e.getMessage());
        }

        return buffer;
    }

    /**
     * Obtiene la representación en base 64 de la imagen tomada por la cámara, escalada y rotada.
     * El formato de salida es el configurado en la clase (JPEG o PNG).
     * @param infoFichero - Información del fichero con la imagen tomada por la cámara
     * @param rotation Número de grados que se deben rotar los pixeles de la imagen.
     * @return La imagen en base a 64 en caso de éxito, null en caso de error.
     */
    private String obtenerImagenBase64(byte[] infoFichero, final int rotation) {

        String sBase64 = null;

        // Decoding happens outside the try below, so a decode failure escapes to the caller
        // instead of returning null.
        Bitmap btm = BitmapFactory.decodeByteArray(infoFichero, 0, infoFichero.length);

        //Escalado de imagen
        int finalWidth, finalHeight;
        float scalar;
        int photoHeight = btm.getHeight();
        int photoWidth =  btm.getWidth();

            // The longer side becomes max(targetWidth, targetHeight) and the aspect ratio is kept:
            // a 3000x4000 portrait with 640x480 targets gives scalar 640 and width round(3000 /
            // 6.25) = 480, so 480x640; a square photo takes the else branch, so 1000x1000 becomes
            // 640x640.
            if (photoHeight > photoWidth) {
                scalar = Math.max(targetWidth, targetHeight);
                // photoHeight / scalar divides an int by a float, so it is floating-point division
                // and does not truncate.
                finalWidth = Math.round(photoWidth / (photoHeight / scalar));
                Log.e(TAG, "Ancho final: " + finalWidth);
                finalHeight = Math.round(scalar);
                Log.e(TAG, "Alto final: " + finalHeight);
            } else {
                scalar = Math.max(targetWidth, targetHeight);
                finalWidth = Math.round(scalar);
                Log.e(TAG, "Ancho final: " + finalWidth);
                finalHeight = Math.round(photoHeight / (photoWidth / scalar));
                Log.e(TAG, "Alto final: " + finalHeight);
            }


        try {
            // Scaling happens before rotation, so the size limits apply to the unrotated image,
            // and a 90-degree turn swaps the final width and height.
            btm = Bitmap.createScaledBitmap(btm, finalWidth, finalHeight, true);

            if (rotation != -1 && rotation != 0) {
                btm = rotate(btm, rotation);
            }

            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            // Any encodingType other than the two known values compresses nothing, so the result
            // is an empty string.
            if (encodingType == ENCODING_TYPE_JPEG) {
                btm.compress(Bitmap.CompressFormat.JPEG, quality, bOut);
            } else if (encodingType == ENCODING_TYPE_PNG) {
                btm.compress(Bitmap.CompressFormat.PNG, quality, bOut);
            }
            // Base64.DEFAULT inserts line breaks into long output.
            sBase64 = Base64.encodeToString(bOut.toByteArray(), Base64.DEFAULT);

        } catch (Exception | OutOfMemoryError e) {

            Log.e(TAG, "Excepción al rotar o escalar la imagen: " + e.getMessage());

        }

        return sBase64;
    }

    private void corregirRotacion(String filePath, final int rotation) throws IOException {

        if (rotation != -1 && rotation != 0) {

            final File imageFile = new File(filePath);

            if (imageFile.exists()) {

                // The full-size file is decoded here, with no scaling applied on this path.
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                bitmap = rotate(bitmap, rotation);
                // The result is always written back as JPEG at quality 85, whatever encodingType
                // was requested.
                bitmapToJPEG(bitmap, imageFile, 85);
            }
        }
    }

    private void bitmapToJPEG(Bitmap bitmap, File imageFile, int quality) throws IOException {

        OutputStream os = null;

        try {
            os = new FileOutputStream(imageFile);
            // compress returns false when it cannot write, and that is turned into an IOException
            // so the caller's catch reports it.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os)) {
                throw new IOException("No se pudo escribir la imagen rotada");
            }
            os.flush();
        } catch (Exception e) {

            System.err.println("Error al guardar imagen rotada: " + e);
            // The exception is logged and rethrown, and the finally block still closes the stream;
            // an error during close is ignored.
            throw e;

        } finally {

            if (os != null) {

                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /*
     * rotate a bitmap by an specified degree
     */
    private static Bitmap rotate(Bitmap bitmap, int degree) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The filter flag smooths pixels at angles that are not multiples of 90; the returned
        // bitmap's bounds fit the rotated image.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

}
