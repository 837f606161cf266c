package com.garsadex.vpn.client.service.line;

/**
 * 网络缓存接口,此对数据进行了封装方便个性能操作.
 *
 */
public class NetworkCache {
    private LineInfo wifiInfo;
    private LineInfo mobileInfo;
    private String host;

    /**
     * 用于获取wifiInfo
     *
     * @return
     * LineInfo
     */
    LineInfo getWifiInfo(){
        return wifiInfo;
    }

    /**
     * 用于设置wifiInfo
     *
     * @param wifiInfo [I] Line信息
     * @return
     * NetworkCache
     */
    NetworkCache setWifiInfo(LineInfo wifiInfo) {
        this.wifiInfo = wifiInfo;
        return this;
    }

    /**
     * 用于获取mobileInfo
     *
     * @return
     * LineInfo
     */
    LineInfo getMobileInfo(){
        return mobileInfo;
    }

    /**
     * 用于设置setMobileInfo
     *
     * @param mobileInfo [I] Line信息
     * @return
     * NetworkCache
     */
    NetworkCache setMobileInfo(LineInfo mobileInfo) {
        this.mobileInfo = mobileInfo;
        return this;
    }

    /**
     * 用于获取主机地址
     * @return
     * String
     */
    public String getHost() {
        return host;
    }

    /**
     * 用于设置主机信息
     * @param host Host
     * @return
     * NetworkCache
     */
    public NetworkCache setHost(String host) {
        this.host = host;
        return this;
    }

}
