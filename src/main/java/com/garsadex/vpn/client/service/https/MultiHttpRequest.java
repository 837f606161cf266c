package com.garsadex.vpn.client.service.https;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.garsadex.vpn.client.service.log.SafeLog;

import java.io.Closeable;
import java.util.List;

/**
 * 批量Http请求管理类
 */
@SuppressWarnings("rawtypes")
public final class MultiHttpRequest implements Closeable {
    /** 日志标识 */
    private static final String TAG = "MultiHttpRequest";
    /** 跟踪调用close行为 */
    private static final boolean TRACE_CLOSE = true;
    /** 请求已关闭 */
    private boolean mClosed = false;
    /** 保存该类的创建堆栈 */
    private Throwable mStackTrace = new Throwable();
    /** Native MultiHttpRequest 指针 */
    private final long mNativePtr;
    /** 控制MultiHttpRequest对象的弱引用 */
    private final long mNativeWeakSelfPtr = createWeakGlobalRefNative(this);
    /** Native MultiHttpRequest 对象类型 */
    private static final int NATIVE_MULTI_HTTP_REQUEST = 0x01;
    /** Native 弱引用对象类型 */
    private static final int NATIVE_WEAK_REF = 0x02;

    /** 结果回调 */
    private ResponseHandler mResultCallback;

    /**
     * 构造函数
     * @param nativePtr Native MultiHttpRequest 指针
     */
    private MultiHttpRequest(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * 创建Get请求
     * @param urls URL地址列表，不可为空或有null项
     * @return Http请求对象
     */
    public static MultiHttpRequest get(List urls) {
        if (urls == null || urls.isEmpty() || urls.contains(null)) {
            throw new IllegalArgumentException("urls cannot be empty or null or contains null");
        }
        long nativePtr = getNative((String[]) urls.toArray(new String[urls.size()]));
        return new MultiHttpRequest(nativePtr);
    }

    /**
     * 创建Post请求
     * @param urls URL地址列表，不可为空或有null项
     * @return Http请求对象
     */
    public static MultiHttpRequest post(List urls) {
        if (urls == null || urls.isEmpty() || urls.contains(null)) {
            throw new IllegalArgumentException("urls cannot be null or empty or contains null");
        }

        long nativePtr = postNative((String[]) urls.toArray(new String[urls.size()]));
        return new MultiHttpRequest(nativePtr);
    }

    /**
     * 创建Get请求
     * @param urls 请求地址
     * @return Native MultiHttpRequest句柄
     */
    private static native long getNative(String[] urls);

    /**
     * 创建Post请求
     * @param urls 请求地址
     * @return Native MultiHttpRequest句柄
     */
    private static native long postNative(String[] urls);

    /**
     * 创建请求
     * @param urls 请求地址
     * @param method 请求方法，与urls必须对应
     * @return Native MultiHttpRequest句柄
     */
    private static native long createRequestsNative(String[] urls, String[] method);

    /**
     * 创建批量请求
     * @param urls 请求地址，不可为空或有null项
     * @param method 请求方法，与urls必须对应，不可为空或有null项
     * @return Http请求对象
     * @throws IllegalArgumentException 列表为空或NULL或含有NULL项，或请求个数与方法个数不一致
     */
    public static MultiHttpRequest createRequests(List urls, List method) {
        if (urls == null || method == null
            || urls.isEmpty() || method.isEmpty() || urls.contains(null) || method.contains(null)) {
            throw new IllegalArgumentException("urls and methods cannot be null or empty or contains null");
        }

        if (urls.size() != method.size()) {
            throw new IllegalArgumentException("urls.size() MUST be same as methods.size()");
        }

        String[] u = new String[urls.size()];
        String[] m = new String[method.size()];
        long nativePtr = createRequestsNative(
                (String[]) urls.toArray(u), (String[]) method.toArray(m));

        return new MultiHttpRequest(nativePtr);
    }

    /**
     * 设置连接超时时间
     * @param timeoutSeconds 连接超时时间
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public MultiHttpRequest setConnectTimeout(int timeoutSeconds) {
        ensureNotClosed();
        setConnectTimeoutNative(mNativePtr, timeoutSeconds);
        return this;
    }

    /**
     * 设置HTTP连接超时时间
     * @param nativeHandle Native MultiHttpRequest对象
     * @param seconds 连接超时时间
     */
    private static native void setConnectTimeoutNative(long nativeHandle, int seconds);

    /**
     * 设置等待读取超时时间
     * @param timeoutSeconds 读取超时时间
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public MultiHttpRequest setReadTimeout(int timeoutSeconds) {
        ensureNotClosed();
        setReadTimeoutNative(mNativePtr, timeoutSeconds);
        return this;
    }

    /**
     * 设置读取超时时间
     * @param readTimeoutSeconds 读取超时时间
     */
    private static native void setReadTimeoutNative(long nativeHandle, int readTimeoutSeconds);

    /**
     * 设置HTTP连接加密类型
     * @param cipher HTTP连接加密类型
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public MultiHttpRequest setCipher(String cipher) {
        ensureNotClosed();
        if (cipher == null) {
            cipher = "";
        }

        setCipherNative(mNativePtr, cipher);
        return this;
    }

    /**
     * 设置HTTP连接加密类型
     * @param cipher HTTP连接加密类型
     */
    private static native void setCipherNative(long nativeHandle, String cipher);

    /**
     * 设置HTTP国密协议版本
     * @param gmVersion 国密协议版本
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public MultiHttpRequest setGMVersion(long gmVersion) {
        ensureNotClosed();
        setGMVersionNative(mNativePtr, gmVersion);
        return this;
    }

    /**
     * 设置HTTP国密协议版本
     * @param gmVersion 国密协议版本
     */
    private static native void setGMVersionNative(long nativeHandle, long gmVersion);

    /**
     * 分派请求结果回调
     * @param url HTTP url
     * @param code 错误码
     * @param response HTTPResponse句柄，为0时表示无响应
     * @return 回调的处理结果，回调不存在时返回-1
     */
    @SuppressWarnings("unused")
    private int dispatchResultCallback(String url, int code, long response) {
        if (mResultCallback == null) {
            SafeLog.error(TAG, "mResultCallback not exist");
            return -1;
        }

        HttpResponse resp = null;
        if (response != 0) {
            resp = new HttpResponse(response);
        }

        return mResultCallback.handleResponse(url, code, resp);
    }

    /**
     * 设置结果回调，结果通过dispatchResultCallback()分派
     * @param callback 结果回调函数，为NULL时，将删除已设置回调函数
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public MultiHttpRequest setResultCallback(ResponseHandler callback) {
        ensureNotClosed();
        mResultCallback = callback;
        setResultCallbackNative(mNativePtr,
                mNativeWeakSelfPtr, callback == null);

        return this;
    }

    /**
     * 设置结果回调
     * @param nativeHandle 请求句柄
     * @param nativeRequestWeakPtr request Native对象弱引用指针
     * @param isRelease 回调是否为空
     */
    private static native void setResultCallbackNative(
            long nativeHandle, long nativeRequestWeakPtr, boolean isRelease);

    /**
     * 执行批量请求
     * @return 执行结果码
     */
    public int execute() {
        ensureNotClosed();
        return executeNative(mNativePtr);
    }

    /**
     * 执行批量请求
     * @param nativeHandle 请求句柄
     * @return 执行结果码
     */
    private static native int executeNative(long nativeHandle);

    @Override
    public void close() {
        if (mClosed) {
            return;
        }

        mClosed = true;
        mStackTrace = null;
        destroyObjectNative(mNativeWeakSelfPtr, NATIVE_WEAK_REF);
        destroyObjectNative(mNativePtr, NATIVE_MULTI_HTTP_REQUEST);
    }

    /**
     * 销毁对象
     * @param nativeHandle Native对象
     * @param objType 对象类型
     */
    private static native void destroyObjectNative(long nativeHandle, int objType);

    /**
     * 创建弱引用对象
     * @param obj JVM对象
     * @return 弱引用对象的Native指针
     */
    private static native long createWeakGlobalRefNative(Object obj);

    @Override
    protected void finalize() throws Throwable {
        if (!mClosed) {
            if (TRACE_CLOSE) {
                SafeLog.warn(TAG, "MultiHttpRequest instance not closed, create by ", mStackTrace);
            }
            close();
        }

        super.finalize();
    }

    /**
     * 检查请求是否已关闭
     * @throw IllegalStateException HTTP请求已关闭
     */
    private void ensureNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("invoke method on a closed object");
        }
    }

    /**
     * 检查线程，避免网络操作在主线程进行
     * @throw NetworkOnMainThreadException 如果在主线程使用网络相关的功能
     */
    @SuppressWarnings("unused")
    private void ensureNotOnMainThread() {
        Looper looper = Looper.myLooper();
        if (looper == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
    }

    /**
     * 判空检查
     * @param obj 待检查对象
     * @param message 在对象为空时抛出的异常信息
     * @return 输入的对象
     */
    private static Object checkNotNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException(message);
        }

        return obj;
    }
}
