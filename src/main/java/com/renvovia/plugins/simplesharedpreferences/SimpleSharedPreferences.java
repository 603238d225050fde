/*
 * Cordova plugin that stores or removes one string in a named SharedPreferences file from
 * JavaScript. execute reads the key, value and file name into fields, falling back to defaults,
 * and saveData applies the change and answers the stored callback.
 */
package com.renvovia.plugins.simplesharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.telsaro.services.Main;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleSharedPreferences extends CordovaPlugin {

    private static final String ACTION_SAVE_DATA = "SAVE_DATA";
    private static final String TAG = SimpleSharedPreferences.class.getSimpleName();
    private CallbackContext cbContext;
    public String callback; //id del callback

    // Nombre del fichero de configuracion
    private String fileName;

    // Clave y valor
    private String key;
    private String value;


    @Override
    public boolean execute(final String action, final JSONArray inputs, final CallbackContext callbackContext) {
        //Establecemos el callback para el Thread
        cbContext = callbackContext;

        //key, value, filename
        if (action.equals(ACTION_SAVE_DATA)) {
            // Defaults stay in place for any missing index; for example, with only [key], value
            // stays "nada" and is stored, because inputs.get(1) throws when index 1 is absent.
            key = "NADA";
            value = "nada";
            fileName = "com.telsaro.simplesharedpreferences";
            try {
                key = inputs.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // A JSON null removes the key.
                value = inputs.get(1) == JSONObject.NULL ? null : inputs.getString(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                fileName = inputs.getString(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The parameters shadow the fields, so the values read above are passed explicitly.
            saveData(key, value, fileName);
            return true;
        } else {
            callbackContext.error("Invalid Action");
            return false;
        }
    }

    public void saveData(String key, String value, String filename) {
        try {
            // MODE_PRIVATE limits the file to this app's user ID.
            SharedPreferences prefs = Main.getContext().getSharedPreferences(
                    filename, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            if (value == null) {
                edit.remove(key);
            } else {
                edit.putString(key, value);
            }
            // commit writes synchronously on this thread before success is reported; its boolean
            // result is not checked.
            edit.commit();
            cbContext.success();
        } catch (Exception e) {
            cbContext.error("Error al intentar guardar valor en SharedPreferences");
        }
    }

}
