/*
 * Serializes two operations on the notification controller from Main: handling a new text and
 * marking a text as read. The static helpers start this IntentService with an operation code and
 * the text, and onHandleIntent runs them one at a time on its worker thread under a wake lock.
 */
package com.telsaro.services.beeper.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.telsaro.services.Main;
import com.telsaro.services.beeper.utils.WakeLocksManager;
import com.telsaro.services.beeper.utils.WakeLocksManager.LockTypes;

public class ServicioConsumidorMensajes extends IntentService {

	private static final int MENSAJE_LEIDO = 2;
	private static final int PROCESAR_MENSAJE = 1;

	private static final String KEY_TIPO_OP_EXTRA = "tipo";
	private static final String KEY_TEXT_EXTRA = "txt";

	public ServicioConsumidorMensajes() {
		super("ServicioConsumidorMensajes");
	}

	public static void encolar(final String txt) {
		final Intent i = new Intent(Main.getContext(), ServicioConsumidorMensajes.class);
		i.putExtra(KEY_TIPO_OP_EXTRA, PROCESAR_MENSAJE);
		i.putExtra(KEY_TEXT_EXTRA, txt);

		Main.getContext().startService(i);
	}

	public static void reportarMensajeLeido(final String text) {
		final Intent i = new Intent(Main.getContext(), ServicioConsumidorMensajes.class);
		i.putExtra(KEY_TIPO_OP_EXTRA, MENSAJE_LEIDO);
		i.putExtra(KEY_TEXT_EXTRA, text);

		Main.getContext().startService(i);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		try {
			WakeLocksManager.getInstance().acquireWakeLock(LockTypes.FULL, ServicioConsumidorMensajes.this);
			// A missing or unknown code reads as 0, matches no case and does nothing.
			final int tipoOp = intent.getIntExtra(KEY_TIPO_OP_EXTRA, 0);
			final String texto = intent.getStringExtra(KEY_TEXT_EXTRA);

			switch (tipoOp) {
			case PROCESAR_MENSAJE:
				Log.i(getClass().getName(), "Procesando mensaje autorizado");

				// Only new texts are null-checked; a read report passes its text through even if
				// it is null.
				if (texto != null) {
					Main.getControladorNotificacionesNoIgnorables().procesaMensaje(texto);
				}
				break;

			case MENSAJE_LEIDO:
				Main.getControladorNotificacionesNoIgnorables().alLeerMensaje(texto);
			default:
				break;
			}
		} catch (final Exception e) {
			// Failures are logged, not rethrown, so later queued intents still run; the finally
			// releases the wake lock either way.
			Log.e(getClass().getName(), "Error al procesar mensaje autorizado", e);
		} finally {
			WakeLocksManager.getInstance().releaseWakeLock(LockTypes.FULL, ServicioConsumidorMensajes.this);
		}
	}
}
