/*
 * Contract for VPN authentication: setup, login parameters and login, logout, result and error
 * queries, SMS and MAM settings, and login-state flags.
 */
package com.garsadex.ssl.vpn;

import android.content.Context;

public interface VpnAuthenticator {

	void init(Context context, AuthKeys authKeys);

	/**
	 * SafeAppVpnManager returns false without acting when this is called off the main thread, and
	 * it does the same for setLoginParam, vpnLogin and vpnLogout.
	 */
	boolean vpnInit(long sockLong, int transport);

	boolean setLoginParam(String key,String value);

	boolean vpnLogin(int loginType);

	boolean vpnLogout();

	boolean vpnReset();

	int vpnGetRndCode();

	String vpnGeterr();

	int getResultCode(int defaultResultCode);

	void setDelegateExt(DataDelegate dataDelegate);

	void setReloginDelegate(ReloginDelegate reloginDelegate);

	boolean isLoggedIn();

	void setFileName(String fileName);

	void clearAuthInfo();

	int getMamEnabled();

	void setMamEnabled(boolean mamEnabled);

	void regetSmsCode();

	int getSmsCountdown();

	String getChallengeMsg();

	boolean getSmsIsStillValid();

	String getSmsPhoneNumber();

	void markLoggedIn();

	void markLoggedOut();

	long getResLastAccessTime();

	long getResValidityPeriod();

	int getLoginType();

	String getPastAuthEmm();

}
