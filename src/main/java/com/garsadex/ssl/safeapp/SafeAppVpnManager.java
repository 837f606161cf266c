package com.garsadex.ssl.safeapp;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.AuthKeys;
import com.garsadex.ssl.vpn.DataDelegate;
import com.garsadex.ssl.vpn.ReloginDelegate;
import com.garsadex.ssl.vpn.VpnAuthenticator;

public class SafeAppVpnManager extends GarsadexAuthForward implements VpnAuthenticator {
	private static final String LOG_TAG = "com.garsadex.ssl.safeapp.l";

	private int loginType;

	private SafeAppVpnManager() {
		loginType = 20;
	}

	public static SafeAppVpnManager getInstance() {
		synchronized (SafeAppVpnManager.class) {
			if (instance == null)
			{
				instance = new SafeAppVpnManager();
			}
			
			return (SafeAppVpnManager) instance;
		}
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 *            上下文
	 * @param keys
	 *            认证信息
	 * @return 无
	 */
	@Override
	public void init(Context context, AuthKeys keys) {

		super.init(context, keys);

	}

	/**
	 * VPN初始化，必须在主线程调用
	 * 
	 * @param sock
	 * @param transport
	 * @return true 成功 false 失败
	 */
	@Override
	public boolean vpnInit(long sock, int transport) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.warn(LOG_TAG, "vpnInit, current thread is not main thread.");
			return false;
		}

		return (nVpnInit(sock, transport, true) == 0);
	}

   /**
	 * 设置登陆参数，必须在主线程调用
	 * 
	 * @param key
	 *            需要设置的项
	 * @param value
	 *            参数的值
	 * @return true 成功 false 失败
	 */
	@Override
	public boolean setLoginParam(String key,String value){
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.warn(LOG_TAG, "setLoginParam, current thread is not main thread.");
			return false;
		}

		return (nSetLoginParam(key,value, true) == 0);
	}
	
	
	/**
	 * VPN登陆，必须在主线程调用
	 * 
	 * @param loginType
	 *            登陆类型
	 * @return true 成功 false 失败
	 */
	@Override
	public boolean vpnLogin(int loginType) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.warn(LOG_TAG, "vpnLogin, current thread is not main thread.");
			return false;
		}
		this.loginType = loginType;

		return (nVpnLogin(loginType, true) == 0);
	}

	/**
	 * 取消登陆，必须在主线程调用
	 * 
	 * @return true 成功 false 失败
	 */
	@Override
	public boolean vpnCancelLogin() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.warn(LOG_TAG, "vpnCancelLogin, current thread is not main thread.");
			return false;
		}

		return (nVpnCancelLogin(true) == 0);
	}

	/**
	 * VPN注销，必须在主线程调用
	 * 
	 * @return true 成功 false 失败
	 */
	@Override
	public boolean vpnLogout() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.warn(LOG_TAG, "vpnLogout, current thread is not main thread.");
			return false;
		}

		return (nVpnLogout(true) == 0);
	}

	/**
	 * 退出VPN，清除回调及Handler
	 * 
	 * @return true 成功 false 失败
	 */
	@Override
	public boolean vpnQuit() {
		synchronized (GarsadexAuthForward.class) {
			mDelegate = null;
			mRandCodeDelegate = null;
			mHandler = null;
		}

		return (nVpnQuit(true) == 0);
	}

	/*
	 * 标记已登陆
	 */
	@Override
	public void markLoggedIn() {
		mIsLoggedIn = true;
	}

	/**
	 * 探测VPN验证及底层状态
	 * 
	 * @return 错误值
	 */
	@Override
	public int vpnQueryStatus() {
		return nVpnQueryStatus(true);
	}

	/**
	 * 获取登陆时的随机码
	 * 
	 * @return 返回登陆时的随机码
	 */
	@Override
	public int vpnGetRndCode() {
		return nVpnGetRndCode(true);
	}

	/**
	 * 获取错误信息
	 * 
	 * @return 返回获取的错误信息
	 */
	@Override
	public String vpnGeterr() {
		return nVpnGeterr(true);
	}

	/**
	 * 获取结果码
	 * 
	 * @return 返回结果码，为空或无法解析时返回defaultCode
	 */
	@Override
	public int getResultCode(int defaultCode) {
		String strCode = nVpnGetResultCode(true);
		if (TextUtils.isEmpty(strCode)) {
			return defaultCode;
		}

		try {
			return Integer.parseInt(strCode);
		} catch (NumberFormatException e) {
			return defaultCode;
		}

	}

	/**
	 * 获取版本信息
	 * 
	 * @return 返回版本信息
	 */
	@Override
	public String vpnGetVersion() {
		return nVpnGetVersion(true);
	}

	/**
	 * 设置数据代理
	 * 
	 * @param delegate
	 *            数据代理，接收数据的回调
	 * @return 无
	 */
	@Override
	public void setDelegateExt(DataDelegate delegate) {
		super.setDelegateExt(delegate);
	}

	/**
	 * 获取用户证书标识。
	 * 
	 * @param path
	 *            证书路径
	 * @param certPwd
	 *            证书密码
	 * @return 用户证书标识。
	 */
	public String lookupCertSubject(String path, String certPwd) {

		return getCertSubject(path, certPwd);
	}

	/**
	 * 判断用户是否登陆。
	 * 
	 * @return 返回true为登陆状态
	 */
	@Override
	public boolean isLoggedIn() {
		return mIsLoggedIn;
	}

	/**
	 * 设置文件名称。
	 * 
	 * @param fileName
	 *            文件名称
	 * @return 无
	 */
	@Override
	public void setFileName(String fileName) {
		initFileName(fileName);
	}

	/**
	 * 清除用户登陆的一些信息
	 */
	@Override
	public void clearAuthInfo() {
		nClearAuthInfo();
	}

	/**
	 * 获取MAM功能的开启状态
	 * 
	 * @return MAM功能的开启状态
	 */
	@Override
	public int getMamEnabled() {
		return vpnGetEnableMam();
	}

	/**
	 * 设置MAM功能是否开启或者关闭
	 * 
	 * @param isEnabled
	 *            需要打开mam功能,则传true;需要关闭则传false
	 */
	@Override
	public void setMamEnabled(boolean isEnabled) {
		nSetEnableMam(isEnabled);
	}

	/**
	 * 重新获取短信验证码
	 */
	@Override
	public void regetSmsCode() {
		vpnRegetSmsCode();
	}

	/**
	 * 获取短信验证码过期倒计时
	 */
	@Override
	public int getSmsCountdown() {
		return vpnGetSmsCountdown();
	}

	/** 获取手机号 */
	@Override
	public String getSmsPhoneNumber() {
		return vpnGetSmsPhoneNumber();
	}

	
	/*
	 * 标记注销
	 */
	@Override
	public void markLoggedOut() {
		mIsLoggedIn = false;
    }
	 
	@Override
	public long getResLastAccessTime() {
		 return vpnGetResLastAccessTime();
	}

	@Override
	public long getResValidityPeriod() {
		return vpnGetResValidityPeriod();
	}

	@Override
	public void setReloginDelegate(ReloginDelegate reloginDelegate) {
		mReloginDelegate = reloginDelegate;
	}
	
	@Override
	public int getLoginType() {
		return loginType;
	}

	@Override
	public String getPastAuthEmm() {
		return vpnGetPastAuthEmm();
	}
}
