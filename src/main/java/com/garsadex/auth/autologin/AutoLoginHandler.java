/*
 * Main-looper Handler through which AutoLoginManager runs doAutoLogin and prepareSession;
 * MSG_PREPARE_SESSION carries the selected URL in obj, and unknown codes go to the base Handler.
 */
package com.garsadex.auth.autologin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.URL;

class AutoLoginHandler extends Handler {

	static final int MSG_AUTO_LOGIN = 1;
	static final int MSG_PREPARE_SESSION = 2;

	public AutoLoginHandler(AutoLoginManager owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_AUTO_LOGIN:
			owner.doAutoLogin();
			break;
		case MSG_PREPARE_SESSION:
			owner.prepareSession((URL) msg.obj);
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}

	final AutoLoginManager owner;

}
