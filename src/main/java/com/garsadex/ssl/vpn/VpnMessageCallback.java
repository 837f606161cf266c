package com.garsadex.ssl.vpn;

/**
 * 消息回调
 */
public interface VpnMessageCallback {

	/**
	 * 消息处理
	 * 
	 * @param message
	 *            回调的内容
	 */
	void onMessage(String message);
}
