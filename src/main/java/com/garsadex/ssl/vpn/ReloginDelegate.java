package com.garsadex.ssl.vpn;

/**
 * 重登陆回调接口
 */
public interface ReloginDelegate {

	/**
	 * 重登陆回调
	 */
	void onRelogin();

}
