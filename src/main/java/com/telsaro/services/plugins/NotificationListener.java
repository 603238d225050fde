/*
 * Callbacks for a tap on, or dismissal of, a notification.
 */
package com.telsaro.services.plugins;

public interface NotificationListener {
	public void onNotificationClicked();
	public void onNotificationDismissed();
}
