/*
 * Carries a server certificate as text together with its digest, both fixed at construction, and
 * parses the text into an X.509 certificate on each request. With the empty constructor both
 * fields stay null, so parsing yields null.
 */
package com.garsadex.vpn.client.service.https;

import android.text.TextUtils;

import com.garsadex.vpn.client.service.log.SafeLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * SSL会话，记录服务器证书信息
 */
public class SSLSession {
    /** 日志标识 */
    private static final String TAG = "SSLSession";
    /** X.509证书内容 */
    private String mX509;
    /** 服务器证书摘要 */
    private String mMessageDigest;

    /**
     * 空构造函数
     */
    public SSLSession() {
    }

    /**
     * 构造函数
     * @param x509 X.509证书内容
     * @param digest 服务器证书摘要
     */
    public SSLSession(String x509, String digest) {
        mX509 = x509;
        mMessageDigest = digest;
    }

    /**
     * 获取证书
     * @return 证书，证书内容为空或解析失败时返回null
     */
    public X509Certificate getX509Certificate() {
        if (TextUtils.isEmpty(mX509)) {
            SafeLog.error(TAG, "mX509 is invalid");
            return null;
        }

        // The text is encoded with the platform default charset, and a new stream and factory are
        // built on every call, so no parsed certificate is cached.
        ByteArrayInputStream is = new ByteArrayInputStream(mX509.getBytes());
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(is);
        } catch (CertificateException e) {
            SafeLog.error(TAG, "Create X509 cert fail.", e);
            return null;
        }
    }

    /**
     * 获取服务器证书验证摘要
     * @return 服务器证书摘要
     */
    public String getMessageDigest() {
        return mMessageDigest;
    }
}
