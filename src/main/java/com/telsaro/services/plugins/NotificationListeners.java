/*
 * Holds a single, process-wide map from notification id to listener. NotificationHelper writes to
 * it when it posts, and NotificationActivity and NotificationDismissedReceiver read each entry
 * once and remove it. A ConcurrentHashMap lets different threads use it without extra locking.
 */
package com.telsaro.services.plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class NotificationListeners {

	private final static NotificationListeners INSTANCE = new NotificationListeners();

	private final Map<Integer, NotificationListener> listenersMap = new ConcurrentHashMap<Integer, NotificationListener>();

	private NotificationListeners()
	{
	}

	static NotificationListeners getInstance()
	{
		return INSTANCE;
	}

	void setListener(int notificationId, NotificationListener listener)
	{
		// ConcurrentHashMap rejects null values, so a null listener is refused here with a clear
		// message.
		if(listener == null) {
			throw new NullPointerException("listener null!");
		}

		listenersMap.put(Integer.valueOf(notificationId), listener);
	}

	NotificationListener getListener(int notificationId)
	{
		return listenersMap.get(Integer.valueOf(notificationId));
	}

	void removeListener(int notificationId){
		listenersMap.remove(Integer.valueOf(notificationId));
	}
}
