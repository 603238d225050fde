/*
 * Shows the title and text carried by the intent that makePendingIntent builds. As it is created,
 * it tells the listener registered under that notification id that the notification was clicked.
 * One button closes the screen. The other launches the activity named in the intent, brought to
 * the front, and then closes. The extra keys below tie makePendingIntent to onCreate, so both must
 * use the same strings.
 */
package com.telsaro.services.plugins;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telsaro.services.R;

public class NotificationActivity extends Activity {

	private final static String EXTRA_KEY_NOTIFICATION_ID = "EXTRA_KEY_NOTIFICATION_ID";
	private final static String EXTRA_KEY_TIT = "EXTRA_KEY_TIT";
	private final static String EXTRA_KEY_TXT_MSG = "EXTRA_KEY_TXT_MSG";
	private final static String EXTRA_KEY_TARGET_ACTIVITY_NAME = "EXTRA_KEY_TARGET_ACTIVITY_NAME";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.detalle_mensaje);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Touching outside the window does not finish the activity, so the user has to press
            // one of the two buttons.
            setFinishOnTouchOutside(false);
        }

        final Intent intent = getIntent();

        // If the extra is missing, the id is Integer.MIN_VALUE, and that value is looked up like
        // any other id.
        final int notificationid = intent.getIntExtra(EXTRA_KEY_NOTIFICATION_ID, Integer.MIN_VALUE);

        // This runs on every onCreate, recreation included. The first run removes the listener, so
        // later runs only log the warning.
        notificarListener(notificationid);
        
        final String targetActivity = intent.getStringExtra(EXTRA_KEY_TARGET_ACTIVITY_NAME);
        
        String texto = intent.getStringExtra(EXTRA_KEY_TXT_MSG);
        if(texto != null) {
        	((TextView) findViewById(R.id.tvTextoMensaje)).setText(texto);
        }
        
        String title = intent.getStringExtra(EXTRA_KEY_TIT);
        if(title != null) {
        	setTitle(title);
        }
        
        
        findViewById(R.id.botonCerrar).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cerrar();
			}
		});
        
        findViewById(R.id.botonAbrirApp).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				irPantallaPrincipal(targetActivity);
			}
		});
        
	}
	
	private void notificarListener(final int notificationId) {
		final NotificationListener listener = NotificationListeners.getInstance().getListener(notificationId);
		if(listener == null) {
			Log.w(getClass().getSimpleName(), "No existe listener para esa notificación!");
		} else {
			// The listener is removed before the callback is posted, so a later lookup here or in
			// NotificationDismissedReceiver finds nothing. Each listener therefore fires at most
			// once.
			NotificationListeners.getInstance().removeListener(notificationId);
			
			final Runnable notifRunnable = new Runnable() {
				
				@Override
				public void run() {
					listener.onNotificationClicked();
				}
			};
			
			// The Handler binds to the looper of the current thread, which is the main thread in
			// onCreate. The callback runs after onCreate has finished.
			final Handler notificador = new Handler();
			notificador.post(notifRunnable);
		}
	}
	
	private void irPantallaPrincipal(String targetActivity) {
		try {
			if(targetActivity != null) {
				// The class is resolved by name at runtime; an unknown name throws, and the catch
				// below handles it.
				final Intent seleccion = new Intent(NotificationActivity.this, Class.forName(targetActivity));
				seleccion.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(seleccion);
			}	
		} catch (Exception e) {
			// Any failure is only printed. The finally block still closes the screen, and a null
			// target just closes it.
			System.err.println(e);
		} finally {
			cerrar();
		}
	}
	
	private void cerrar() {
		this.finish();
	}
	
	static PendingIntent makePendingIntent(Context context, final int notificationId, final String title, final String msg, final String targetActivityName)
	{
        final Intent intent = new Intent(context, NotificationActivity.class);
        // The action is part of intent equality, so a timestamped action gives every call a
        // distinct intent. Extras from an earlier pending intent with the same request code are
        // then not reused.
        intent.setAction("NotificationActivity_" + System.currentTimeMillis());
        intent.putExtra(EXTRA_KEY_NOTIFICATION_ID, notificationId);
        intent.putExtra(EXTRA_KEY_TIT, title);
        intent.putExtra(EXTRA_KEY_TXT_MSG, msg);
        intent.putExtra(EXTRA_KEY_TARGET_ACTIVITY_NAME, targetActivityName);

        return PendingIntent.getActivity(context, notificationId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	}
}
