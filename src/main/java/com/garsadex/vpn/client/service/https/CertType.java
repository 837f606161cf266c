package com.garsadex.vpn.client.service.https;

/**
 * 证书类型
 */
public enum CertType {
    /** 证书类型未知 */
    CERT_TYPE_NONE(-1),

    /** 缺省证书类型 */
    CERT_TYPE_BUS(0),

    /** 国密证书类型 */
    CERT_TYPE_GM(1);

    /** Code */
    private int code;

    public int getCode() {
        return code;
    }

    /**
     * 构造函数
     * @param code Code
     */
    private CertType(int code) {
        this.code = code;
    }
}
