/*
 * Repeats vibration on a worker thread until told to stop, driven by start and stop intents from
 * the static helpers. onStartCommand handles each intent on the main thread: a start is queued to
 * the worker only if vibration was off, and a stop just clears the shared flag, since a queued
 * stop would wait behind the running loop.
 */
package com.telsaro.services.beeper.services;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.telsaro.services.Main;
import com.telsaro.services.beeper.utils.WakeLocksManager;
import com.telsaro.services.beeper.utils.WakeLocksManager.LockTypes;

import java.util.concurrent.atomic.AtomicBoolean;

public class ServicioVibracion extends IntentService {

	private static final int DETENER_VIBRACION = 2;
	private static final int INICIAR_VIBRACION = 1;

	private static final String KEY_TIPO_OP_EXTRA = "tipo";

	/**
	 * Written on the main thread and polled by the worker loop, hence atomic.
	 */
	private final AtomicBoolean vibracionActivada = new AtomicBoolean(false);

	public ServicioVibracion() {
		super("ServicioVibracion");
	}

	public static void activarVibracion() {
		final Intent i = new Intent(Main.getContext(), ServicioVibracion.class);
		i.putExtra(KEY_TIPO_OP_EXTRA, INICIAR_VIBRACION);

		Main.getContext().startService(i);
	}

	public static void desactivarVibracion() {
		final Intent i = new Intent(Main.getContext(), ServicioVibracion.class);
		i.putExtra(KEY_TIPO_OP_EXTRA, DETENER_VIBRACION);

		Main.getContext().startService(i);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final int tipoOp = intent.getIntExtra(KEY_TIPO_OP_EXTRA, 0);
		boolean seguir = false;

		switch (tipoOp) {
		case INICIAR_VIBRACION:
			// Only the request that flips false to true gets queued; repeats while active are
			// dropped.
			if (vibracionActivada.compareAndSet(false, true)) {
				seguir = true;
			} else {
				Log.w(getClass().getName(), "La vibración ya está activa. Ignorando solicitud");
				seguir = false;
			}
			break;

		case DETENER_VIBRACION:
			vibracionActivada.set(false);
			// Only the newest start id can end the service; the worker stops with an older one.
			stopSelf(startId);
			seguir = false;
			break;

		default:
			seguir = false;
			break;
		}

		int result;

		// super.onStartCommand queues the intent for onHandleIntent; the other paths queue
		// nothing.
		if (seguir) {
			result = super.onStartCommand(intent, flags, startId);
		} else {
			result = Service.START_NOT_STICKY;
		}

		return result;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		try {
			WakeLocksManager.getInstance().acquireWakeLock(LockTypes.PARTIAL, Main.getContext());

			final Vibrator v = (Vibrator) Main.getContext().getSystemService(Context.VIBRATOR_SERVICE);

			if (v != null) {
				// Each pass starts 2 s of vibration and sleeps 3.5 s, so a pulse repeats every 3.5
				// s with 1.5 s of pause, and a stop takes effect within one pass.
				while (vibracionActivada.get()) {
					v.vibrate(2000);
					SystemClock.sleep(3500);
				}

				v.cancel();
			}
		} catch (final Exception e) {
			Log.w(getClass().getName(), "Error al activar vibracion", e);
		} finally {
			WakeLocksManager.getInstance().releaseWakeLock(LockTypes.PARTIAL, Main.getContext());
		}
	}
}
