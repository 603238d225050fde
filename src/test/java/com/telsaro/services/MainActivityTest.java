/*
 * Checks that MainActivity starts Cordova with its launch page and with the SimpleCamera and
 * SimpleSharedPreferences plug-ins. It also provides the Answer callback and the plugins lookup
 * that the other plug-in tests share.
 */
package com.telsaro.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renvovia.plugins.simplecamera.SimpleCamera;
import com.renvovia.plugins.simplesharedpreferences.SimpleSharedPreferences;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** What a plug-in answers through Cordova's bridge, kept for the test to read. */
    public static class Answer extends CallbackContext {
        /**
         * Counts down on the first result; later results would only overwrite result, and nothing
         * waits for them.
         */
        final CountDownLatch done = new CountDownLatch(1);
        private PluginResult result;

        public Answer() {
            // Callback id test and no web view; sendPluginResult is overridden below, so results
            // are kept here instead of being sent on.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            result = pluginResult;
            done.countDown();
        }

        public PluginResult await() throws InterruptedException {
            // Fails the test if no result arrived within ten seconds, rather than hanging.
            // Otherwise it returns the result stored last.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return result;
        }
    }

    /** The web view and plug-ins of a started MainActivity, as Cordova registers them from config.xml. */
    public static PluginManager plugins(MainActivity activity) {
        // Finds the web view by view id 100, and its CordovaWebView supplies the plug-in manager,
        // so the activity must have been set up first.
        return ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager();
    }

    @Test
    public void startsCordovaWithItsPageAndBothPlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof Main);
        assertSame(RuntimeEnvironment.getApplication(), Main.getContext());
        assertNotNull(Main.getControladorNotificacionesNoIgnorables());
        // Runs pending main-looper tasks before the loaded URL is read.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("file:///android_asset/www/index.html",
                shadowOf((SystemWebView) activity.findViewById(100)).getLastLoadedUrl());
        assertTrue(plugins(activity).getPlugin("SimpleCamera") instanceof SimpleCamera);
        assertTrue(plugins(activity).getPlugin("SimpleSharedPreferences") instanceof SimpleSharedPreferences);
    }
}
