package com.garsadex.vpn.client.service.https;

import java.io.InputStream;

/**
 * HTTP响应消息
 */
public class HttpResponse {
    /** 日志标识 */
    @SuppressWarnings("unused")
    private static final String TAG = "HttpResponse";
    /** Native HttpResponse 指针 */
    private final long mNativePtr;
    /** Native流对象 */
    private HttpInputStream mInputStream;
    /**
     * 构造函数
     * @param nativePtr Native HttpResponse 指针
     */
    HttpResponse(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * 获取HTTP请求的响应码
     * @return URL所指向的响应码
     */
    public long getResponseCode() {
        return getResponseCodeNative(mNativePtr);
    }

    /**
     * 获取HTTP请求的响应码
     * @param nativeHandle Native HttpResponse对象
     * @return URL所指向的响应码
     */
    private static native long getResponseCodeNative(long nativeHandle);

    /**
     * 获取HTTP请求的头信息
     * @return HTTP请求的头信息
     */
    public String getHeaders() {
        return getHeadersNative(mNativePtr);
    }

    /**
     * 获取HTTP请求的头信息
     * @param nativeHandle Native HttpResponse对象
     * @return HTTP请求的头信息
     */
    private static native String getHeadersNative(long nativeHandle);

    /**
     * 获取HTTP请求的响应信息
     * @return URL所指向的响应信息
     */
    public String getResponse() {
        return getResponseNative(mNativePtr);
    }

    /**
     * 获取HTTP请求的响应信息
     * @param nativeHandle Native HttpResponse对象
     * @return URL所指向的响应信息
     */
    private static native String getResponseNative(long nativeHandle);

    /**
     * 获取InputStream
     * @return 返回Content的流，获取失败时返回null
     */
    public InputStream getInputStream() {
        if (mInputStream == null) {
            long inputStream = getInputStreamNative(mNativePtr);
            if (inputStream == 0) {
                return null;
            }

            mInputStream = new HttpInputStream(inputStream);
        }

        return mInputStream;
    }

    /**
     * 获取InputStream Native句柄
     * @param nativeHandle Native HttpResponse对象
     * @return InputStream Native句柄
     */
    private static native long getInputStreamNative(long nativeHandle);
}
