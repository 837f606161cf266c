package com.garsadex.sso;

final class SessionHolder {

    static final SsoMonitor instance = new SsoMonitor();
}
