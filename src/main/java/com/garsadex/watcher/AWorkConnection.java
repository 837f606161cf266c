/*
 * Feeds service-connection results back into the owning AWorkWatcher's state machine. When
 * allowed, it also asks the newly bound service for a silent login.
 */
package com.garsadex.watcher;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.garsadex.activitylock.ForegroundTracker;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.vpn.client.silentlogin.ISilentLoginManager;
import com.garsadex.vpn.client.silentlogin.SilentLoginStub;

class AWorkConnection implements ServiceConnection {

	final AWorkWatcher owner;

	AWorkConnection(AWorkWatcher owner) {
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// State is set before the message is posted, so a bind timeout that runs first already
		// sees SERVICE_BOUND and does nothing; the message then cancels that timeout.
		owner.state = AWorkState.SERVICE_BOUND;
		owner.handler.sendEmptyMessage(AWorkWatcher.MSG_SERVICE_BOUND);

		ISilentLoginManager managerProxy = SilentLoginStub.asInterface(service);
		if (managerProxy != null && !owner.suppressSilentLogin &&
				ForegroundTracker.get().isInForeground()) {
			try {
				managerProxy.requestSilentLogin();
			} catch (RemoteException ignored) {
				Log.error(AWorkWatcher.TAG, "requestSilentLogin failed");
			}
		}
		// Cleared on every connection, whether or not a login was requested, so suppression covers
		// only one connection.
		owner.suppressSilentLogin = false;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		owner.suppressSilentLogin = false;
		owner.state = AWorkState.SERVICE_UNBOUND;
		// Marks the link lost and schedules a check 3 seconds later, which rebinds if the target
		// is still usable and the app is in the foreground.
		owner.handler.sendEmptyMessageDelayed(AWorkWatcher.MSG_CHECK_STATE, 3000);
	}
}
