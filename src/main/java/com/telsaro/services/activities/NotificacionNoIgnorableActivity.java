/*
 * Shows a received text in a window that neither the back key nor an outside touch can dismiss.
 * Either button closes it, and closing asks ServicioConsumidorMensajes to mark that same text as
 * read; the second button first brings MainActivity forward.
 */
package com.telsaro.services.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telsaro.services.Main;
import com.telsaro.services.MainActivity;
import com.telsaro.services.R;
import com.telsaro.services.beeper.services.ServicioConsumidorMensajes;

/**
 * Muestra el texto recibido en una ventana no cancelable.
 *
 * Para abrirla sólo se debe invocar getIntentForText().
 */

public class NotificacionNoIgnorableActivity extends Activity {

	private static final String EXTRA_TXT_MSG = "txt";

	private String texto;


	public static Intent getIntentForText(final String texto) {
		final Intent i = new Intent(Main.getContext(), NotificacionNoIgnorableActivity.class);
		// A time-stamped action makes each Intent distinct under Intent.filterEquals, which
		// compares the action but not the extras.
		i.setAction("com.telsaro.services.activities.NotificacionNoIgnorableActivity_" + System.currentTimeMillis());
		i.putExtra(EXTRA_TXT_MSG, texto);

		return i;
	}

	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);

		// The window feature must be requested before setContentView, and the icon set after it.
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.notificacion_no_ignorable);
		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

        // setFinishOnTouchOutside exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	this.setFinishOnTouchOutside(false);
        }

        // Kept in a field so cerrar can report exactly this text as read.
        this.texto = this.getIntent().getStringExtra(EXTRA_TXT_MSG);
		if (texto != null) {
			((TextView) this.findViewById(R.id.tvTextoMensaje)).setText(texto);
		}

		this.findViewById(R.id.botonCerrar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				cerrar();
			}
		});

		this.findViewById(R.id.botonAbrirApp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				abrirServices();
			}
		});
	}

	private void cerrar() {
		ServicioConsumidorMensajes.reportarMensajeLeido(this.texto);

		this.finish();
		this.texto = null;
	}

	/**
	 * REORDER_TO_FRONT reuses a running MainActivity instead of stacking a new one; the finally
	 * still closes the window and reports the text if the launch throws.
	 */
	private void abrirServices() {

		try {
			final Intent i = new Intent(NotificacionNoIgnorableActivity.this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

			NotificacionNoIgnorableActivity.this.startActivity(i);
		} catch (final Exception ex) {
			System.err.println(ex);
		} finally {
			cerrar();
		}
	}

	@Override
	public void onBackPressed() {
		//Do nothing! (No puede cancelarse)
	}
}
