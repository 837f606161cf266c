/*
 * Lazy holder: AuthorManager is built when this class first loads.
 */
package com.garsadex.auth;

final class AuthorManagerHolder {
	static final AuthorManager instance = new AuthorManager();
}
