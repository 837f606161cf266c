/*
 * Lazy holder: SessionManager is built when getInstance first touches this class.
 */
package com.garsadex.auth;

class SessionManagerHolder {
	static final SessionManager instance = new SessionManager();
}
