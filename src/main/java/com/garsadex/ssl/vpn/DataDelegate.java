package com.garsadex.ssl.vpn;

/**
 * 数据回调
 */
public interface DataDelegate {

	/**
	 * 数据处理
	 * 
	 * @param data
	 *            回调的数据
	 */
	void onData(byte[] data);
}
