package com.garsadex.ssl.vpn;

/**
 * 密码输入回调
 */
public interface PasswordInputListener {

	/**
	 * 输入了密码
	 * 
	 * @param password
	 *            输入的密码
	 */
	void onPasswordEntered(String password);
}
