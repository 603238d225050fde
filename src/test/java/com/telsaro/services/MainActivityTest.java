package com.telsaro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renvovia.plugins.simplecamera.SimpleCamera;
import com.renvovia.plugins.simplesharedpreferences.SimpleSharedPreferences;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The web view and plug-ins of a started MainActivity, as Cordova registers them from config.xml. */
    static PluginManager plugins(MainActivity activity) {
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
    }

    @Test
    public void startsCordovaWithItsPageAndBothPlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof Main);
        assertSame(RuntimeEnvironment.getApplication(), Main.getContext());
        assertNotNull(Main.getControladorNotificacionesNoIgnorables());
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((SystemWebView) activity.findViewById(100)).getLastLoadedUrl());
        assertTrue(plugins(activity).getPlugin("SimpleCamera") instanceof SimpleCamera);
        assertTrue(plugins(activity).getPlugin("SimpleSharedPreferences") instanceof SimpleSharedPreferences);
    }
}
