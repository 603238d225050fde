/*
 * Turns urgent messages into notifications that the user cannot swipe away and keeps sound and
 * vibration running until all of them have been read. procesaMensaje posts a notification that
 * opens NotificacionNoIgnorableActivity and starts the alert. alLeerMensaje lowers a shared
 * pending count and stops the alert once that count reaches zero. The two counters live on this
 * instance, so posting and reading must go through the same controller object.
 */
package com.telsaro.services.controladores;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.telsaro.services.Main;
import com.telsaro.services.R;
import com.telsaro.services.activities.NotificacionNoIgnorableActivity;
import com.telsaro.services.beeper.services.ServicioVibracion;
import com.telsaro.services.beeper.sonido.GestorSonido;
import com.telsaro.services.beeper.sonido.GestorSonidoWav;

public class ControladorNotificacionesNoIgnorables implements IControladorNotificacionesNoIgnorables {
	private final GestorSonido gestorSonido;
    /**
     * Serves both as the PendingIntent request code and as the notification id. It starts at 1 and
     * goes up after each post, so every message gets its own pair of ids.
     */
    private int contadorNotificaciones;
    /**
     * Number of messages posted but not yet reported as read through alLeerMensaje.
     */
    private int numPendientes;

	public ControladorNotificacionesNoIgnorables() {
		this.gestorSonido = new GestorSonidoWav("3beeps.wav", true);
		this.contadorNotificaciones = 1;
		this.numPendientes = 0;
	}

    @Override
	public void procesaMensaje(String msg) {
        // A null message posts nothing, leaves the count unchanged and starts no alert.
        if (msg != null) {
            mostrarNotificacion(msg);
            iniciaAviso();
        }
	}

    @Override
	public void alLeerMensaje(String msg) {
        // For example, two posted messages give a count of 2. The first read leaves 1 and the
        // alert keeps going; the second read reaches 0 and stops it. Only an exact zero stops the
        // alert.
        numPendientes--;
        if (numPendientes == 0) {
            detenerAviso();
        }
	}

    private void mostrarNotificacion(String msg) {
        Context context = Main.getContext();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Intent intent = NotificacionNoIgnorableActivity.getIntentForText(msg);
        // PendingIntent matching ignores extras, so each message needs its own request code.
        // Without it, a second message could reuse the first message's intent and open with the
        // wrong text. FLAG_IMMUTABLE is used from API 23 on, and no flags before that.
        PendingIntent pi = PendingIntent.getActivity(context, contadorNotificaciones, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setContentIntent(pi);
        builder.setContentTitle(context.getString(R.string.titulo_notif));
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.ic_notify);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setAutoCancel(true);
        // Ongoing keeps the user from swiping the notification away, while auto-cancel still
        // removes it when tapped.
        builder.setOngoing(true);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(msg);
        builder.setStyle(bigText);
        builder.setLights(Color.BLUE, 500, 500);
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The post-increment posts under the current id, and the next message gets the next value.
        notificationMgr.notify(contadorNotificaciones++, builder.build());
        numPendientes++;
    }
	
	private void iniciaAviso() {
		gestorSonido.startPlayingSound();
        ServicioVibracion.activarVibracion();
	}
	
	private void detenerAviso() {
        ServicioVibracion.desactivarVibracion();
        gestorSonido.stopPlayingSound();
	}
}
