/*
 * Immutable snapshot of the companion app's state. NONE stands for no app at all, and the Bundle
 * constructor assumes the app exists and reads three flags from it.
 */
package com.garsadex.awork;

import android.os.Bundle;

public class WorkStatus {

    public static final WorkStatus NONE = new WorkStatus(false, false, false, false);

    /**
     * 是否有aWork
     */
    public final boolean hasAwork;

    /**
     * aWork登录状态
     */
    public final boolean loggedIn;

    /**
     * L3VPN是否启用
     */
    public final boolean l3vpnEnabled;

    /**
     * 离线登录
     */
    public final boolean offlineLogin;

    /**
     * Argument order differs from toString: the third argument is offlineLogin and the fourth is
     * l3vpnEnabled.
     */
    public WorkStatus(boolean hasAwork, boolean loggedIn, boolean offlineLogin, boolean l3vpnEnabled){
        this.hasAwork = hasAwork;
        this.loggedIn = loggedIn;
        this.offlineLogin = offlineLogin;
        this.l3vpnEnabled = l3vpnEnabled;
    }

    /**
     * data must be non-null; any missing key reads as false.
     */
    public WorkStatus(Bundle data){
        this.hasAwork = true;
        this.loggedIn = data.getBoolean("key.boolean.vpn_logined");
        this.l3vpnEnabled = data.getBoolean("key.boolean.l3vpn_enable");
        this.offlineLogin = data.getBoolean("key.boolean.offline_login");
    }

    @Override
    public String toString(){
        return String.format("{hasAWork:%b, loggedIn:%b, l3vpnEnabled:%b, offlineLogin:%b}",
                hasAwork, loggedIn, l3vpnEnabled, offlineLogin);
    }
}
