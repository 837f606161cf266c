package com.garsadex.vpn.client.service.https;

import java.io.InputStream;

/**
 * Native InputStream
 */
final class HttpInputStream extends InputStream {
    /** 日志标识 */
    private static final String TAG = "HttpInputStream";
    /** Native InputStream 指针 */
    private final long mNativeInputStreamPtr;

    /**
     * 构造函数
     * @param nativeInputStreamPtr 已创建Native InputStream 指针
     */
    HttpInputStream(long nativeInputStreamPtr) {
        mNativeInputStreamPtr = nativeInputStreamPtr;
    }

    @Override
    public int read() {
        byte[] buffer = new byte[1];
        return read(buffer, 0, 1) != -1 ? (buffer[0] & 0xFF) : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        return readInputStreamNative(mNativeInputStreamPtr, buffer, offset, count);
    }

    /**
     * Native方式 读取数据
     * @param nativeHandle Native InputStream 指针
     * @param buffer 缓冲区
     * @param offset 数据偏移 从0开始
     * @param count 读取缓冲区大小
     * @return 成功读取数据数量，读取已到结尾时返回-1
     */
    private static native int readInputStreamNative(
            long nativeHandle, byte[] buffer, int offset, int count);

    @Override
    public boolean markSupported() {
        return false;
    }
}
