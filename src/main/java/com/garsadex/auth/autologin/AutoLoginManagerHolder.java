/*
 * Lazy holder: AutoLoginManager is built on the first getInstance call.
 */
package com.garsadex.auth.autologin;

final class AutoLoginManagerHolder {
	static final AutoLoginManager instance = new AutoLoginManager();
}
