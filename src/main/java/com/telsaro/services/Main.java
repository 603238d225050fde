/*
 * Application subclass that, on process start, stores itself as a process-wide Context and creates
 * the single notification controller; services and activities reach both through the static
 * getters, which return null until onCreate has run.
 */
package com.telsaro.services;

import android.app.Application;
import android.content.Context;

import com.telsaro.services.controladores.ControladorNotificacionesNoIgnorables;
import com.telsaro.services.controladores.IControladorNotificacionesNoIgnorables;

public class Main extends Application {

    public static final boolean VOLUMEN_REDUCIDO = false;

    private static Context mContext;
    private static IControladorNotificacionesNoIgnorables controladorNotificacionesNoIgnorables;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

    	controladorNotificacionesNoIgnorables = new ControladorNotificacionesNoIgnorables();
    }

    public static Context getContext() {
        return mContext;
    }

    public static IControladorNotificacionesNoIgnorables getControladorNotificacionesNoIgnorables() {
    	return controladorNotificacionesNoIgnorables;
    }

    /**
     * Ends the whole process at once with status 0.
     */
    public static void exit() {
    	System.exit(0);
    }
}
