/*
 * Holds the single SsoInfoManager, created when this class is first loaded by getInstance.
 */
package com.garsadex.sso;

final class SsoInfoManagerHolder {

    static final SsoInfoManager instance = new SsoInfoManager();
}
