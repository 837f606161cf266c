package com.garsadex.sso;

final class SsoMonitorHolder {

    static final SsoMonitor instance = new SsoMonitor();
}
