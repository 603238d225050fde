package com.telsaro.services.beeper.utils;

import android.content.Context;
import android.os.PowerManager;

public final class WakeLocksManager {
	
	/**
	 * One cached wake lock per LockTypes value, stored at its index field, so each index must stay
	 * unique and below values().length.
	 */
	private static final PowerManager.WakeLock[] LOCKS = new PowerManager.WakeLock[LockTypes.values().length];
	private static WakeLocksManager instance;
	
	private WakeLocksManager() {}
	
	/**
	 * Obtiene la única instancia que existe de este objeto.
	 * @return la instancia deseada.
	 */
	public static synchronized WakeLocksManager getInstance() {
		if(instance == null) {
			instance = new WakeLocksManager();
		}
		return instance;
	}
	
	/**
	 * Obtiene el wake lock solicitado y lo adquiere.
	 * @param lockType tipo de wake lock. Equivale al tipo de los WakeLocks nativos de Android.
	 * @param context un contexto válido del sistema.
	 */
	public synchronized void acquireWakeLock(LockTypes lockType, Context context) {
		PowerManager.WakeLock wakeLock = lockType.getWakeLock(context);
		if(!wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}
	
	/**Obtiene el wake lock solicitado y lo libera.
	 * @param lockType tipo de wake lock deseado.
	 * @param context un contexto válido del sistema.
	 */
	public synchronized void releaseWakeLock(LockTypes lockType, Context context) {
		PowerManager.WakeLock wakeLock = lockType.getWakeLock(context);
		if(wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	public enum LockTypes {
		PARTIAL(0, PowerManager.PARTIAL_WAKE_LOCK),
		SCREEN_DIM(1, PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
		SCREEN_BRIGHT(2, PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP),
		FULL(3, PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
		
		private final int index;
		private final int wakeLockType;
		
		LockTypes(int i, int lockType) {
			this.index = i;
			this.wakeLockType = lockType;
		}
		
		/**
		 * Created on first use and reused afterwards; the context is read only that first time.
		 */
		private PowerManager.WakeLock getWakeLock(Context context) {
			if(LOCKS[index] == null) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				LOCKS[index] = powerManager.newWakeLock(wakeLockType, getClass().toString());
			}
			return LOCKS[index];
		}
	}
}
