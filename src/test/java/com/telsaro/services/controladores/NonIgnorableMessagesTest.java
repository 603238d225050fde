/*
 * Exercises the path for messages that must not be ignored. A message queued with
 * ServicioConsumidorMensajes.encolar leads to started services, which post notifications, play a
 * MediaPlayer, raise the alarm stream volume and start vibration. Reading every notification
 * through NotificacionNoIgnorableActivity stops all of it. The test hands the started-service
 * Intents to their services itself in runStartedServices, and it waits for vibration by polling
 * the shadow vibrator.
 */
package com.telsaro.services.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.TextView;

import com.telsaro.services.Main;
import com.telsaro.services.MainActivity;
import com.telsaro.services.R;
import com.telsaro.services.activities.NotificacionNoIgnorableActivity;
import com.telsaro.services.beeper.services.ServicioConsumidorMensajes;
import com.telsaro.services.beeper.services.ServicioVibracion;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NonIgnorableMessagesTest {

    private Application app;
    private ShadowNotificationManager notifications;
    private AudioManager audio;
    private Vibrator vibrator;
    private MediaPlayer player;
    private int volumeBefore;
    /** One running instance per service, as Android keeps it while it is started. */
    private final Map<String, ServiceController<?>> services = new HashMap<>();

    @Before
    public void setUp() {
        // Every media source reports a 750 ms duration and no preparation delay, so players can be
        // prepared and started without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(750, 0));
        // Keeps the most recently created MediaPlayer in player for the assertions.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The alarm stream volume at the start, which the tests expect to be untouched or put
        // back.
        volumeBefore = audio.getStreamVolume(AudioManager.STREAM_ALARM);
        // Runs anything posted during the application's start before a test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands every service start the app asked for to its service, and waits for its worker where it ends. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Loops until no start Intent is left, because handling one service's start can start
        // further services.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) {
                // The first start of a class builds and creates its service. Later starts reuse
                // that instance, so its state carries over between starts.
                service = Robolectric.buildService((Class<IntentService>) Class.forName(name), intent).create();
                services.put(name, service);
            }
            // Flags 0 and start id 1 are passed for every start.
            service.withIntent(intent).startCommand(0, 1);
            if (name.equals(ServicioConsumidorMensajes.class.getName())) {
                // Only the consumer's worker looper is idled here, so its queued work is handled
                // before the loop continues. For vibration, awaitVibrating waits on the vibrator
                // state instead.
                shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The vibration loop runs on the service's worker; it has ended once it cancelled the vibrator. */
    private void awaitVibrating(boolean on) throws InterruptedException {
        // Polls at most 200 times at 25 ms, about five seconds, until the wanted state shows. It
        // then asserts both flags, so a timeout fails the test.
        for (int i = 0; i < 200 && (on ? !shadowOf(vibrator).isVibrating() : !shadowOf(vibrator).isCancelled()); i++) {
            Thread.sleep(25);
        }
        assertEquals(on, shadowOf(vibrator).isVibrating());
        assertEquals(!on, shadowOf(vibrator).isCancelled());
    }

    private NotificacionNoIgnorableActivity open(Notification notification) {
        // Uses the Intent saved in the notification's content PendingIntent, which is what tapping
        // the notification would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(NotificacionNoIgnorableActivity.class, tap).setup().get();
    }

    @Test
    public void theAlarmLastsUntilEveryMessageIsRead() throws Exception {
        ServicioConsumidorMensajes.encolar("Corte en la central");
        ServicioConsumidorMensajes.encolar("Alarma en el nodo 3");
        runStartedServices();

        // Two messages give two notifications, with ids 1 and 2 in the order they were queued.
        assertEquals(2, notifications.size());
        assertTrue(player.isPlaying());
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) > volumeBefore);
        awaitVibrating(true);

        NotificacionNoIgnorableActivity first = open(notifications.getNotification(1));
        assertEquals("Corte en la central", ((TextView) first.findViewById(R.id.tvTextoMensaje)).getText().toString());
        // Closing the first message leaves one unread, so sound and vibration must go on.
        first.findViewById(R.id.botonCerrar).performClick();
        runStartedServices();
        assertTrue(first.isFinishing());
        assertTrue(player.isPlaying());
        awaitVibrating(true);

        NotificacionNoIgnorableActivity second = open(notifications.getNotification(2));
        // Opening the app from the last unread message must start MainActivity. Once the started
        // services run, it must also stop the player, cancel the vibrator and restore the alarm
        // volume.
        second.findViewById(R.id.botonAbrirApp).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        runStartedServices();
        assertFalse(player.isPlaying());
        awaitVibrating(false);
        assertEquals(volumeBefore, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void theAlarmVolumeIsLeftAloneUntilAnAlertSounds() {
        // setUp has run Main's start, which builds the alarm's sound manager.
        assertEquals(volumeBefore, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void theWindowIgnoresTheBackKey() {
        // Built from the Intent the activity itself provides for a given text, without any
        // notification.
        NotificacionNoIgnorableActivity window = Robolectric.buildActivity(NotificacionNoIgnorableActivity.class,
                NotificacionNoIgnorableActivity.getIntentForText("Aviso")).setup().get();

        window.onBackPressed();

        assertFalse(window.isFinishing());
        // Back must neither finish the window nor start any service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aNullMessageShowsNothing() throws Exception {
        ServicioConsumidorMensajes.encolar(null);
        runStartedServices();
        // A null message is tried both through the queue and directly on the controller. Neither
        // path may notify, play or start a service.
        Main.getControladorNotificacionesNoIgnorables().procesaMensaje(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, notifications.size());
        assertFalse(player.isPlaying());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aSecondStartOfVibrationIsIgnoredWhileOneRuns() throws Exception {
        ServicioVibracion.activarVibracion();
        ServicioVibracion.activarVibracion();
        runStartedServices();
        awaitVibrating(true);
        ServicioVibracion.desactivarVibracion();
        runStartedServices();
        awaitVibrating(false);

        // The log fragment is matched as written, and exactly one line under the service's tag may
        // contain it after two starts.
        assertEquals(1, ShadowLog.getLogsForTag(ServicioVibracion.class.getName()).stream()
                .filter(log -> log.msg.contains("ya est")).count());
    }
}
