/*
 * Handles an incoming push payload. It loads the last stored technician id through a lazily
 * created DAO backed by SharedPreferences. It then reads idTecnico, mens_push and the optional
 * idNotificacionSonora, and rejects messages meant for another technician. By sound level, it
 * either posts a standard notification with a chosen sound or passes the text to the non-ignorable
 * controller. A missing key is printed and the message dropped, while a recipient mismatch throws
 * to the caller.
 */
package com.telsaro.services.plugins;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.telsaro.services.Main;
import com.telsaro.services.MainActivity;
import com.telsaro.services.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginPush {

    private static Uri obtenerSonido(int idSonido) {
        SonidosNotificacion sonido = SonidosNotificacion.DEFECTO;
        // An out-of-range id falls back to DEFECTO. For example, 2 selects IMPORTANCIA_ALTA and
        // the notif2 raw resource; 7 selects DEFECTO and returns null, which NotificationHelper
        // turns into the default ringtone.
        if (idSonido >= 0 && idSonido < SonidosNotificacion.values().length) {
            sonido = SonidosNotificacion.values()[idSonido];
        }
        switch (sonido) {
            case IMPORTANCIA_MEDIA:
                return Uri.parse("android.resource://com.telsaro.services/" + R.raw.notif1);
            case IMPORTANCIA_ALTA:
                return Uri.parse("android.resource://com.telsaro.services/" + R.raw.notif2);
            default:
                return null;
        }
    }

    private static IEstadoDAO daoEstado;

    /**
     * The DAO is created lazily under a lock and needs Main.getContext to be available by the
     * first call.
     */
    private static synchronized IEstadoDAO getDAOEstado() {
        if (daoEstado == null) {
            daoEstado = new EstadoSharedPrefsDAO(Main.getContext());
        }
        return daoEstado;
    }

    public static void miOnMessageReceived(String msgId, Map<String, String> data) {
        Context context = Main.getContext();
        // Until an id has been saved, idUsuario is null. TextUtils.equals never matches it against
        // the non-null string from getString, so every message is rejected.
        Estado estado = getDAOEstado().load();
        String idUsuario = estado.getUltimoIdTecnico();
        Log.d("PluginPush", "ultimoIdTecnico almacenado: " + idUsuario);
        try {
            // getString throws JSONException when a key is missing, and that exception is caught
            // at the end.
            JSONObject jsonData = new JSONObject(data);
            String idDestinatario = jsonData.getString("idTecnico");
            String msg = jsonData.getString("mens_push");
            Uri sonidoNotif = obtenerSonido(jsonData.optInt("idNotificacionSonora", SonidosNotificacion.DEFECTO.ordinal()));
            // IllegalArgumentException is not a JSONException, so it passes the catch below and
            // reaches the caller.
            if (!TextUtils.equals(idUsuario, idDestinatario)) {
                throw new IllegalArgumentException("El mensaje recibido es para otro destinatario: "
                        + idDestinatario + "El último técnico registrado fue: "
                        + idUsuario);
            }
            int idNotifSonora = jsonData.optInt("idNotificacionSonora", SonidosNotificacion.DEFECTO.ordinal());
            // Un identificador fuera de rango no muestra ninguna notificación
            if (idNotifSonora >= 0 && idNotifSonora < SonidosNotificacion.values().length) {
                SonidosNotificacion notifSonora = SonidosNotificacion.values()[idNotifSonora];
                switch(notifSonora) {
                    case DEFECTO:
                    case IMPORTANCIA_ALTA:
                    case IMPORTANCIA_MEDIA:
                        // The notification id is msgId.hashCode(), so a repeated msgId replaces
                        // the earlier notification. The app name serves as the channel id.
                        NotificationHelper.MessageNotificationBuilder b = new NotificationHelper.MessageNotificationBuilder(
                                context, msgId.hashCode(), context.getString(R.string.app_name));
                        b.setLargeIconResourceId(R.drawable.icon);
                        b.setSmallIconResourceId(R.drawable.ic_notify);
                        b.setTargetActivity(MainActivity.class);
                        b.setTitle(context.getString(R.string.app_name));
                        b.setText(msg);
                        b.setSoundUri(sonidoNotif);
                        b.show();
                        break;
                    case IMPORTANCIA_NO_IGNORABLE:
                        // The urgent path uses neither NotificationHelper nor the resolved sound
                        // URI.
                        Main.getControladorNotificacionesNoIgnorables().procesaMensaje(msg);
                        break;
                }
            }
        } catch (JSONException e) {
            System.err.println("Error al procesar mensaje push: " + e);
        }
    }

    /**
     * The payload's number indexes values() directly: 0 DEFECTO, 1 IMPORTANCIA_MEDIA, 2
     * IMPORTANCIA_ALTA, 3 IMPORTANCIA_NO_IGNORABLE. Reordering the constants changes what senders'
     * numbers mean.
     */
    private enum SonidosNotificacion {
        DEFECTO,
        IMPORTANCIA_MEDIA,
        IMPORTANCIA_ALTA,
        IMPORTANCIA_NO_IGNORABLE;
    }

    public interface IEstadoDAO {
        Estado load();

        void save(Estado estado);
    }

    public static class Estado {
        private String ultimoIdTecnico;

        public String getUltimoIdTecnico() {
            return ultimoIdTecnico;
        }

        public void setUltimoIdTecnico(String ultimoIdTecnico) {
            this.ultimoIdTecnico = ultimoIdTecnico;
        }
    }

    public static class EstadoSharedPrefsDAO implements IEstadoDAO {

        private static final String PREFS_FILE_NAME = "com.telsaro.services.plugins.plugin_push";
        private static final String KEY_LAST_USR_ID = "k_last_usr_id";
        private final Context context;
        public EstadoSharedPrefsDAO(Context context) {
            this.context = context;
        }

        @Override
        public synchronized Estado load() {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            Estado estado = new Estado();
            // With no stored key, the id is null.
            estado.setUltimoIdTecnico(prefs.getString(KEY_LAST_USR_ID, null));
            return estado;
        }

        @Override
        public synchronized void save(Estado estado) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
            // Saving a null id removes the key, so the next load returns null again.
            if (estado.getUltimoIdTecnico() == null) {
                editor.remove(KEY_LAST_USR_ID);
            } else {
                editor.putString(KEY_LAST_USR_ID, estado.getUltimoIdTecnico());
            }
            // commit writes synchronously, so the value is on disk before save returns.
            editor.commit();
        }
    }
}
