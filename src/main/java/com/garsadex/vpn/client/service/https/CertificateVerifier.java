package com.garsadex.vpn.client.service.https;

/**
 * 基于SSLSession，用于校验证书合法性
 */
public interface CertificateVerifier {
    /**
     * 校验证书用户自定义调用方法
     * @param session 当前校验的Session，不为NULL
     * @return 如果证书合法返回true，否则返回false
     */
    public boolean verify(SSLSession session);
}
