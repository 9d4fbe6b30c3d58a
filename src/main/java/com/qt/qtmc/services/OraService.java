/*
 * A bound service that hands clients the service object itself: onBind returns one LocalBinder,
 * whose getService gives back the running OraService.
 */
package com.qt.qtmc.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * MainTabActivity在显示时绑定的服务，通过LocalBinder交出自身(与getMessageServices相同的绑定方式)。
 */
public class OraService extends Service {
	private IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class LocalBinder extends Binder {
		public OraService getService() {
			return OraService.this;
		}
	}
}
