/*
 * Tests push messages for a logged-in technician. The SimpleSharedPreferences plug-in stores the
 * technician id in the preferences file that PluginPush's state DAO reads.
 * PluginPush.miOnMessageReceived is then fed message maps, and the posted notifications are
 * checked. Messages for that technician with no level, level 1 or level 3 are shown, the last
 * through the non-ignorable controller. Messages for another technician, level 4 and a missing
 * text are not shown. NotificationHelper's builder and its listener are also tested on their own.
 */
package com.telsaro.services.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telsaro.services.MainActivity;
import com.telsaro.services.MainActivityTest;
import com.telsaro.services.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    /**
     * Preferences file name, used by the SAVE_DATA calls and read back through
     * PluginPush.EstadoSharedPrefsDAO.
     */
    private static final String PREFS = "com.telsaro.services.plugins.plugin_push";

    private Context context;
    private MainActivity main;
    private ShadowNotificationManager notifications;

    @Before
    public void startApp() {
        // PluginPush keeps its DAO for the process; each test has an application of its own.
        ReflectionHelpers.setStaticField(PluginPush.class, "daoEstado", null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private MainActivityTest.Answer execute(String action, JSONArray args) throws Exception {
        // Calls the SimpleSharedPreferences plug-in directly, as Cordova's bridge would.
        CordovaPlugin plugin = MainActivityTest.plugins(main).getPlugin("SimpleSharedPreferences");
        MainActivityTest.Answer answer = new MainActivityTest.Answer();
        boolean handled = plugin.execute(action, args, answer);
        // Only SAVE_DATA is claimed by returning true. Any other action returns false, yet
        // anUnknownActionIsAnError shows it still sends an ERROR answer.
        assertEquals(action.equals("SAVE_DATA"), handled);
        return answer;
    }

    private void loginTechnician(String id) throws Exception {
        // Arguments are the key, the value and the preferences file name, in that order.
        PluginResult result = execute("SAVE_DATA", new JSONArray().put("k_last_usr_id").put(id).put(PREFS)).await();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
    }

    private static Map<String, String> message(String technician, String text, String level) {
        Map<String, String> data = new HashMap<>();
        data.put("idTecnico", technician);
        data.put("mens_push", text);
        // A null level leaves the key out entirely rather than storing null.
        if (level != null) {
            data.put("idNotificacionSonora", level);
        }
        return data;
    }

    @Test
    public void saveDataStoresTheValueInTheNamedFile() throws Exception {
        loginTechnician("42");

        assertEquals("42", context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("k_last_usr_id", null));
        // The same value must also be visible through PluginPush's own DAO.
        assertEquals("42", new PluginPush.EstadoSharedPrefsDAO(context).load().getUltimoIdTecnico());

        // Saving JSONObject.NULL removes the key instead of storing a value.
        execute("SAVE_DATA", new JSONArray().put("k_last_usr_id").put(JSONObject.NULL).put(PREFS)).await();
        assertFalse(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("k_last_usr_id"));
    }

    @Test
    public void messagesForTheTechnicianAreShownOnTheAppChannel() throws Exception {
        loginTechnician("42");

        PluginPush.miOnMessageReceived("m1", message("42", "Revise la orden 7", "1"));
        PluginPush.miOnMessageReceived("m2", message("42", "Buenos dias", null));
        PluginPush.miOnMessageReceived("m3", message("42", "Urgente", "3"));

        // Each notification's id is the hash code of its message id, so m1 is looked up by
        // "m1".hashCode().
        Notification medium = notifications.getNotification("m1".hashCode());
        assertEquals(context.getString(R.string.app_name), medium.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Revise la orden 7", medium.extras.getString(Notification.EXTRA_TEXT));
        // From Android O the channel's sound applies (NotificationHelper), so the message's own sound isn't on it.
        assertEquals(context.getString(R.string.app_name), medium.getChannelId());
        // Android 12 refuses a PendingIntent that doesn't say whether it is mutable.
        assertTrue(shadowOf(medium.contentIntent).isImmutable());
        assertTrue(shadowOf(medium.deleteIntent).isImmutable());
        // A message without a level is shown in the same way.
        assertEquals("Buenos dias", notifications.getNotification("m2".hashCode()).extras.getString(Notification.EXTRA_TEXT));

        // Level 3 goes to the non-ignorable controller, whose first notification has id 1.
        assertEquals(context.getString(R.string.titulo_notif), notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(notifications.getNotification(1).contentIntent).isImmutable());

        Intent tap = shadowOf(medium.contentIntent).getSavedIntent();
        // Tapping m1 opens NotificationActivity with its text. Opening the app from there starts
        // MainActivity and finishes the detail screen.
        NotificationActivity detail = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        assertEquals("Revise la orden 7", ((TextView) detail.findViewById(R.id.tvTextoMensaje)).getText().toString());
        detail.findViewById(R.id.botonAbrirApp).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void messagesThatAreNotShown() throws Exception {
        loginTechnician("42");

        try {
            // A message for technician 7 while 42 is logged in is rejected with an exception
            // rather than dropped silently.
            PluginPush.miOnMessageReceived("m1", message("7", "Para otro", "0"));
            fail("another technician's message was accepted");
        } catch (IllegalArgumentException expected) {
        }
        // A level of 4 and a message without mens_push are dropped without an exception. None of
        // the three messages reaches the notification manager.
        PluginPush.miOnMessageReceived("m2", message("42", "Fuera de rango", "4"));
        Map<String, String> noText = message("42", "x", "0");
        noText.remove("mens_push");
        PluginPush.miOnMessageReceived("m3", noText);

        assertEquals(0, notifications.size());
    }

    @Test
    public void anUnknownActionIsAnError() throws Exception {
        PluginResult result = execute("LOAD_DATA", new JSONArray()).await();

        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("Invalid Action", result.getStrMessage());
    }

    @Test
    public void theBuilderNeedsTitleTextAndIcons() {
        NotificationHelper.MessageNotificationBuilder b = new NotificationHelper.MessageNotificationBuilder(context, 1, "c");
        // Each entry is a word that the builder's exception message must contain while that part
        // is still missing, in the order show checks them.
        String[] missing = {"título", "texto", "drawable pequeño", "drawable grande"};
        for (int step = 0; step < missing.length; step++) {
            try {
                b.show();
                fail("shown without its " + missing[step]);
            } catch (IllegalStateException expected) {
                assertTrue(expected.getMessage().contains(missing[step]));
            }
            // Setting a part, even to null for title and text, counts as supplying it, so the next
            // show fails on the following part.
            if (step == 0) b.setTitle(null);
            if (step == 1) b.setText(null);
            if (step == 2) b.setSmallIconResourceId(R.drawable.ic_notify);
            if (step == 3) b.setLargeIconResourceId(R.drawable.icon);
        }
        // With all four parts set, show succeeds, and the null title is posted as an empty string.
        b.show();
        assertEquals("", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theListenerHearsOnlyTheFirstOfClickAndDismissal() throws Exception {
        // Counters shared by both notifications: clicks in slot 0, dismissals in slot 1.
        final int[] heard = new int[2];
        for (int id = 1; id <= 2; id++) {
            new NotificationHelper.MessageNotificationBuilder(context, id, "c")
                    .setTitle("t").setText("x")
                    .setSmallIconResourceId(R.drawable.ic_notify).setLargeIconResourceId(R.drawable.icon)
                    .setListener(new NotificationListener() {
                        public void onNotificationClicked() {
                            heard[0]++;
                        }

                        public void onNotificationDismissed() {
                            heard[1]++;
                        }
                    })
                    .show();
        }
        Notification clicked = notifications.getNotification(1);
        Notification dismissed = notifications.getNotification(2);

        // Notification 1 is clicked first, by starting the activity its content Intent names, and
        // then dismissed. Notification 2 is dismissed first and clicked afterwards.
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(clicked.contentIntent).getSavedIntent()).setup();
        clicked.deleteIntent.send();
        dismissed.deleteIntent.send();
        // Idles the main looper so whatever the delete PendingIntents sent is handled before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(dismissed.contentIntent).getSavedIntent()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // Each notification reports only its first event: the click of notification 1 and the
        // dismissal of notification 2, one each.
        assertEquals(1, heard[0]);
        assertEquals(1, heard[1]);
    }
}
