/*
 * Receives the new snapshot each time the manager replaces its current one.
 */
package com.garsadex.sso;

public interface SsoInfoListener {

    void onSsoInfoChanged(SsoInfoSnapshot snapshot);
}
