/*
 * Auto-login progress: NONE idle, LOGGING_IN running, LOGGED_IN succeeded.
 */
package com.garsadex.auth.autologin;

enum AutoLoginState {
	NONE, LOGGING_IN, LOGGED_IN,
}
