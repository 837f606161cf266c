package com.garsadex.vpn.client.service.https;

import java.io.IOException;

/**
 * 带错误码的IO异常
 */
public class SFException extends IOException {
    /** 错误码 */
    private int mErrorCode = -1;

    /**
     * 构造函数
     * @param errorCode 错误码
     * @param detailMessage 详细信息
     */
    public SFException(int errorCode, String detailMessage) {
        super(detailMessage);
        mErrorCode = errorCode;
    }

    /**
     * 构造函数
     * @param detailMessage 详细信息
     */
    public SFException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * 获取错误码
     * @return 错误码
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
