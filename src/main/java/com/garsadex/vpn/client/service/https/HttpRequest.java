package com.garsadex.vpn.client.service.https;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.log.SafeLog;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Http请求管理类
 */
@SuppressWarnings("rawtypes")
public final class HttpRequest implements Closeable {
    /** 日志标识 */
    private static final String TAG = "HttpRequest";
    /** 跟踪调用close行为 */
    private static final boolean TRACE_CLOSE = true;
    /** HTTP连接超时时间缺省值 */
    public static final int DEFAULT_CONNECT_TIME = 10;
    /** HTTP数据读写超时时间 */
    public static final int DEFAULT_READ_WRITE_TIME = 15;
    /** 请求已关闭 */
    private boolean mClosed = false;
    /** 保存该类的创建堆栈 */
    private Throwable mStackTrace = new Throwable();
    /** Native HttpRequest 指针 */
    private final long mNativePtr;
    /** Native 控制HttpRequest对象的弱引用 */
    private final long mNativeWeakSelfPtr = createWeakGlobalRefNative(this);
    /** Native HttpRequest 对象类型 */
    private static final int NATIVE_HTTP_REQUEST = 0x01;
    /** Native DataSource 对象类型 */
    private static final int NATIVE_DATA_SOURCE = 0x02;
    /** Native DataTarget 对象类型 */
    private static final int NATIVE_DATA_TARGET = 0x03;
    /** Native 弱引用对象类型 */
    private static final int NATIVE_WEAK_REF = 0x04;
    /** Native 证书校验对象类型 */
    private static final int NATIVE_CERT_VERIFY = 0x05;
    /** Native流对象 */
    private HttpInputStream mInputStream;
    
    /** DataSource指针 */
    private long mNativeDataSourcePtr;
    /** DataSource对象 */
    private DataSource mDataSource;

    /** DataTarget指针 */
    private long mNativeDataTargetPtr;
    /** DataTarget对象 */
    private DataTarget mDataTarget;

    /** 证书校验对象指针 */
    private long mNativeCertVerifyPtr;
    /** 证书校验对象 */
    private CertificateVerifier mVerifier;

    /** 下载进度监听器 */
    private LongPairComparator mDownloadProgressListener;

    /**
     * 构造函数
     * @param nativePtr Native HttpRequest 指针
     */
    private HttpRequest(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * 创建Get请求
     * @param url URL地址
     * @return Http请求对象
     * @throw IllegalArgumentException 参数错误
     */
    public static HttpRequest get(String url) {
        return get(url, null);
    }

    /**
     * 创建Get请求
     * @param url URL地址
     * @param headerList Http Header信息，Key-Value格式([Key, Value])，其中值为null时以空字符串代替。
     * @return Http请求对象
     * @throw IllegalArgumentException 参数错误
     */
    public static HttpRequest get(String url, Map headerList) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty");
        }
        long nativePtr;
        if (headerList == null || headerList.isEmpty()) {
            nativePtr = getNative(url, null, null);
        } else {
            String[] keys = new String[headerList.size()];
            String[] values = new String[headerList.size()];
            Set<Map.Entry> tmp = headerList.entrySet();
            int i = 0;
            for (Map.Entry entry : tmp) {
                keys[i] = (String) entry.getKey();
                values[i] = (String) entry.getValue();
                if (values[i] == null) {
                    values[i] = "";
                }
                i++;
            }

            nativePtr = getNative(url, keys, values);
        }

        return new HttpRequest(nativePtr);
    }

    /**
     * 创建Post请求
     * @param url URL地址
     * @return Http请求对象
     * @throw IllegalArgumentException 参数错误
     */
    public static HttpRequest post(String url) {
        return post(url, null);
    }

    /**
     * 创建Post请求
     * @param url URL地址
     * @return Http请求对象
     * @throw IllegalArgumentException 参数错误
     */
    public static HttpRequest post(String url, Map headerList) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url cannot be empty");
        }
        long nativePtr;
        if (headerList == null || headerList.isEmpty()) {
            nativePtr = postNative(url, null, null);
        } else {
            String[] keys = new String[headerList.size()];
            String[] values = new String[headerList.size()];
            Set<Map.Entry> tmp = headerList.entrySet();
            int i = 0;
            for (Map.Entry entry : tmp) {
                keys[i] = (String) entry.getKey();
                values[i] = (String) entry.getValue();
                if (values[i] == null) {
                    values[i] = "";
                }
                i++;
            }

            nativePtr = postNative(url, keys, values);
        }

        return new HttpRequest(nativePtr);
    }

    /**
     * 创建HttpPost请求
     * @param url URL地址
     * @param keyList Http Header Key列表
     * @param valueList Http Header Value列表，顺序需与keyList对应
     * @return Native HttpRequest对象
     */
    private static native long postNative(String url, String[] keyList, String[] valueList);

    /**
     * 创建Get请求
     * @param url URL地址
     * @param headerKeyList Http Header Key列表
     * @param headerValueList Http Header Value列表，顺序需与headerKeyList对应
     * @return Native HttpRequest对象
     */
    private static native long getNative(String url, String[] headerKeyList, String[] headerValueList);

    /**
     * 设置Post请求内容
     * @param nativeHandle Native HttpRequest对象
     * @param body Post内容
     */
    private static native void setPostBodyNative(long nativeHandle, String body);

    /**
     * 设置请求内容
     * @param body Post内容，为NULL时以空字符串代替
     * @return 当前Request对象
     * @throw IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setPostBody(String body) {
        ensureNotClosed();
        if (body == null) {
            body = "";
        }
        setPostBodyNative(mNativePtr, body);

        return this;
    }

    /**
     * 设置Post请求文件内容
     * @param nativeHandle Native HttpRequest对象
     * @param fileIDList 文件ID列表，fileValueList必须与该参数对应
     * @param fileValueList 文件Value列表，与fileIDList必须对应
     */
    private static native void setPostFileNative(long nativeHandle, String[] fileIDList, String[] fileValueList);
    
    /**
     * 设置Post请求文件内容
     * @param fileInfo 上传文件
     * @return 当前Request对象
     * @throw IllegalStateException HTTP请求已关闭
     * @throw NullPointerException 'fileInfo'为NULL
     */
    public HttpRequest setPostFile(FileInfo fileInfo) {
        checkNotNull(fileInfo, "fileInfo cannot be null");
        ensureNotClosed();
        String[][] tmp = fileInfo.toArrays();
        setPostFileNative(mNativePtr, tmp[0], tmp[1]);

        return this;
    }

    /**
     * 设置Post请求内容
     * @param nativeHandle Native HttpRequest对象
     * @param postData Post内容
     */
    private static native void setPostDataNative(long nativeHandle, byte[] postData);

    /**
     * 设置Post请求内容
     * @param data Post内容
     * @return 当前Request对象
     * @throw IllegalStateException HTTP请求已关闭
     * @throw NullPointerException 'data'为NULL
     */
    public HttpRequest setPostData(byte[] data) {
        checkNotNull(data, "data cannot be null");
        ensureNotClosed();
        setPostDataNative(mNativePtr, data);

        return this;
    }

    /**
     * 分派请求数据设置大小
     * @param size 请求数据大小
     */
    @SuppressWarnings("unused")
    private void dispatchDataTargetSetSize(int size) {
        if (mDataTarget != null) {
            mDataTarget.setSize(size);
        } else {
            SafeLog.error(TAG, "DataTarget not exist");
        }
    }

    /**
     * 分派请求数据重置
     */
    @SuppressWarnings("unused")
    private void dispatchDataTargetReset() {
        if (mDataTarget != null) {
            mDataTarget.reset();
        } else {
            SafeLog.error(TAG, "DataTarget not exist");
        }
    }

    /**
     * 分派请求数据写入处理
     * @param dbb 请求ByteBuffer
     * @return 写入数据大小，DataTarget不存在时返回-1
     */
    @SuppressWarnings("unused")
    private int dispatchDataTargetOnWrite(ByteBuffer dbb) {
        if (mDataTarget != null) {
            return mDataTarget.write(dbb);
        }

        SafeLog.error(TAG, "DataTarget not exist");
        return -1;
    }

    /**
     * 设置Request请求数据写入回调
     * @param target 请求数据写入回调，为NULL时，将删除已设置的回调器
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setDataTarget(DataTarget target) {
        ensureNotClosed();
        long nativePtr = setDataTargetNative(mNativePtr, mNativeWeakSelfPtr, target == null);
        if (target != null && nativePtr == 0) {
            SafeLog.error(TAG, "setDataTargetNative failed");
            return this;
        }

        mDataTarget = target;
        if (mNativeDataTargetPtr != 0) {
            destroyObjectNative(mNativeDataTargetPtr, NATIVE_DATA_TARGET);
        }
        mNativeDataTargetPtr = nativePtr;
        return this;
    }

    /**
     * 销毁对象
     * @param nativeHandle Native对象
     * @param objType 对象类型
     */
    private static native void destroyObjectNative(long nativeHandle, int objType);

    /**
     * 设置DataTarget回调
     * @param nativeHandle Native HttpRequest对象
     * @param callerWeakPtr JVM对象弱引用指针，提供给Native层获取JVM对象
     * @param isRemove 移除时传true，否则传false
     * @return 请求数据写入回调器指针
     */
    private static native long setDataTargetNative(long nativeHandle, long callerWeakPtr, boolean isRemove);

    /**
     * 获取HTTP请求的头信息
     * @return HTTP请求的头信息
     * @throws IllegalStateException HTTP请求已关闭
     */
    public String getHeaders() {
        ensureNotClosed();
        return getHeadersNative(mNativePtr);
    }

    /**
     * 获取HTTP请求的头信息
     * @param nativeHandle Native HttpRequest对象
     * @return HTTP请求的头信息
     */
    private static native String getHeadersNative(long nativeHandle);

    /**
     * 获取HTTP请求的头列表信息
     * @return HTTP请求的头列表信息，不存在则返回null
     * @throws IllegalStateException HTTP请求已关闭
     */
    public Map getHeaderList() {
        ensureNotClosed();
        String[][] list = getHeaderListNative(mNativePtr);
        if (list == null) {
            return null;
        }

        Map headerList = new HashMap(list.length);
        for (String[] row : list) {
            headerList.put(row[0], Arrays.asList(row).subList(1, row.length));
        }

        return headerList;
    }

    /**
     * 获取HTTP请求的头列表信息
     * @param nativeHandle Native HttpRequest对象
     * @return HTTP请求的头列表信息，每行首项为名称，其余为值
     */
    private static native String[][] getHeaderListNative(long nativeHandle);

    /**
     * 获取HTTP请求的响应信息
     * @return URL所指向的响应信息
     * @throws IllegalStateException HTTP请求已关闭
     */
    public String getResponse() {
        ensureNotClosed();
        return getResponseNative(mNativePtr);
    }

    /**
     * 获取HTTP请求的响应信息
     * @param nativeHandle Native HttpRequest对象
     * @return URL所指向的响应信息
     */
    private static native String getResponseNative(long nativeHandle);

    /**
     * 获取HTTP请求的响应码
     * @return URL所指向的响应码
     * @throws IllegalStateException HTTP请求已关闭
     */
    public long getResponseCode() {
        ensureNotClosed();
        return getResponseCodeNative(mNativePtr);
    }

    /**
     * 获取HTTP请求的响应码
     * @param nativeHandle Native HttpRequest对象
     * @return URL所指向的响应码
     */
    private static native long getResponseCodeNative(long nativeHandle);

    /**
     * 获取InputStream
     * @return 返回Content的流
     * @throws SFException 请求失败
     */
    public InputStream getInputStream() throws SFException {
        ensureNotClosed();
        if (mInputStream != null) {
            return mInputStream;
        }

        long inputStream = getInputStreamNative(mNativePtr);
        if (inputStream == 0) {
            throw new SFException("getInputStreamNative failed");
        }

        mInputStream = new HttpInputStream(inputStream);
        return mInputStream;
    }

    /**
     * 获取InputStream Native句柄
     * @param nativeHandle Native HttpRequest对象
     * @return InputStream Native句柄
     */
    private static native long getInputStreamNative(long nativeHandle);

    /**
     * 分派获取请求数据大小
     */
    @SuppressWarnings("unused")
    private int dispatchDataSourceGetSize() {
        if (mDataSource != null) {
            return mDataSource.getSize();
        }

        SafeLog.error(TAG, "DataSource not exist");
        return -1;
    }

    /**
     * 分派读入数据
     * @param buffer 待读入的缓冲区
     * @return 读取的数据大小，DataSource不存在时返回-1
     */
    @SuppressWarnings("unused")
    private int dispatchDataSourceOnRead(ByteBuffer buffer) {
        if (mDataSource != null) {
            return mDataSource.read(buffer);
        }

        SafeLog.error(TAG, "DataSource not exist");
        return -1;
    }

    /**
     * 设置Request请求数据获取回调，提供数据给HttpRequest使用
     * @param source 请求数据获取回调，为NULL时，将删除已设置的回调器
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     * @see DataSource 
     */
    public HttpRequest setDataSource(DataSource source) {
        ensureNotClosed();
        long nativePtr = setDataSourceNative(mNativePtr, mNativeWeakSelfPtr, source == null);
        if (source != null && nativePtr == 0) {
            SafeLog.error(TAG, "setDataSourceNative failed");
            return this;
        }

        mDataSource = source;
        if (mNativeDataSourcePtr != 0) {
            destroyObjectNative(mNativeDataSourcePtr, NATIVE_DATA_SOURCE);
        }
        mNativeDataSourcePtr = nativePtr;
        return this;
    }

    /**
     * 设置DataSource回调
     * @param nativeHandle Native HttpRequest对象
     * @param callerWeakPtr JVM对象弱引用指针，提供给Native层获取JVM对象
     * @param isRemove 移除时传true，否则传false
     * @return 请求数据获取回调器指针
     */
    private static native long setDataSourceNative(long nativeHandle, long callerWeakPtr, boolean isRemove);

    /**
     * 设置HTTP请求的客户端证书
     * @param cert 证书内容
     * @param password 证书密码，允许为NULL，此时以空字符串代替
     * @param certType 证书对应类型，为NULL时使用CertType.CERT_TYPE_BUS
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     * @throws NullPointerException 'cert'为NULL
     */
    public HttpRequest setCert(String cert, String password, CertType certType) {
        checkNotNull(cert, "cert cannot be null");
        ensureNotClosed();
        if (password == null) {
            password = "";
        }
        if (certType == null) {
            certType = CertType.CERT_TYPE_BUS;
        }

        setCertNative(mNativePtr, cert, password, certType.getCode());
        return this;
    }

    /**
     * 设置HTTP请求的客户端证书
     * @param nativeHandle Native HttpRequest对象
     * @param cert 证书内容
     * @param password 证书密码
     * @param certType 证书类型码
     */
    private static native void setCertNative(long nativeHandle, String cert, String password, int certType);

    /**
     * 设置Dkey证书
     * @param nativeHandle Native HttpRequest对象
     * @param cert 证书内容
     * @param password 证书密码
     * @param certType 证书类型码
     * @param option 附加参数
     */
    private static native void setDkeyCertNative(long nativeHandle, String cert, String password, int certType,
            int option);

    /**
     * 获取HTTP请求的响应中返回的Cookie信息
     * @return URL所指向的响应中返回的Cookie信息
     * @throws IllegalStateException HTTP请求已关闭
     */
    public String getCookies() {
        ensureNotClosed();
        return getCookiesNative(mNativePtr);
    }

    /**
     * 获取HTTP请求的响应中返回的Cookie信息
     * @param nativeHandle Native HttpRequest对象
     */
    private static native String getCookiesNative(long nativeHandle);

    /**
     * 设置Cookie信息，格式为name=value,多个Cookie需使用";"分隔
     * @param cookies Cookie信息
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setCookies(String cookies) {
        ensureNotClosed();
        if (cookies == null) {
            cookies = "";
        }

        setCookiesNative(mNativePtr, cookies);
        return this;
    }

    /**
     * 设置Cookie信息
     * @param nativeHandle Native HttpRequest对象
     * @param cookies Cookie信息
     */
    private static native void setCookiesNative(long nativeHandle, String cookies);

    /**
     * 设置Cookie信息
     * @param cookies Cookie名称与值的映射
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setCookies(Map cookies) {
        ensureNotClosed();
        StringBuilder cookie = new StringBuilder("");
        if (cookies != null && !cookies.isEmpty()) {
            Set<Map.Entry> tmp = cookies.entrySet();
            for (Map.Entry entry : tmp) {
                cookie.append(((String) entry.getKey()));
                cookie.append('=');
                cookie.append((String) entry.getValue());
                cookie.append(';');
            }
            cookie.deleteCharAt(cookie.length() - 1);
        }

        setCookiesNative(mNativePtr, cookie.toString());
        return this;
    }

    /**
     * 设置Keep-Alive
     * @param isKeepAlive 为true,则表示不关闭连接，以供后续请求重用
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setKeepAlive(boolean isKeepAlive) {
        ensureNotClosed();
        setKeepAliveNative(mNativePtr, isKeepAlive);

        return this;
    }

    /**
     * 设置Keep-Alive
     * @param nativeHandle Native HttpRequest对象
     * @param isKeepAlive 为true,则表示不关闭连接，以供后续请求重用
     */
    private static native void setKeepAliveNative(long nativeHandle, boolean isKeepAlive);

    /**
     * 设置HTTP连接加密类型
     * @param cipher HTTP连接加密类型
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setCipher(String cipher) {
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
    public HttpRequest setGMVersion(long gmVersion) {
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
     * 设置是否需要重定向，HTTP
     * @param isFollowRedirects 重定向时为true
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setFollowRedirects(boolean isFollowRedirects) {
        ensureNotClosed();
        setFollowRedirectsNative(mNativePtr, isFollowRedirects);

        return this;
    }

    /**
     * 设置是否需要重定向
     * @param nativeHandle Native HttpRequest对象
     * @param isFollowRedirects 重定向时为true
     */
    private static native void setFollowRedirectsNative(long nativeHandle, boolean isFollowRedirects);

    /**
     * 设置连接超时时间
     * @param timeoutSeconds 连接超时时间
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setConnectTimeout(int timeoutSeconds) {
        ensureNotClosed();
        setConnectTimeoutNative(mNativePtr, timeoutSeconds);
        return this;
    }

    /**
     * 设置HTTP连接超时时间
     * @param nativeHandle Native HttpRequest对象
     * @param timeoutSeconds 连接超时时间
     */
    private static native void setConnectTimeoutNative(long nativeHandle, int timeoutSeconds);

    /**
     * 设置等待读取超时时间
     * @param timeoutSeconds 读取超时时间
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setReadTimeout(int timeoutSeconds) {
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
     * 分派证书校验处理
     * @param session SSL会话，为NULL时以空会话代替
     * @return 如果证书合法返回true，否则返回false
     */
    @SuppressWarnings("unused")
    private boolean dispatchCertificateVerifier(SSLSession session) {
        if (session == null) {
            return mVerifier.verify(new SSLSession());
        }

        return mVerifier.verify(session);
    }

    /**
     * 设置服务器证书校验回调
     * @param verifier 证书校验回调，为NULL时，将删除已设置的回调器
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setCertificateVerifier(CertificateVerifier verifier) {
        ensureNotClosed();
        long nativePtr = setCertificateVerifierNative(mNativePtr, mNativeWeakSelfPtr, verifier == null);
        if (verifier != null && nativePtr == 0) {
            SafeLog.error(TAG, "setCertificateVerifierNative failed");
            return this;
        }

        mVerifier = verifier;
        if (mNativeCertVerifyPtr != 0) {
            destroyObjectNative(mNativeCertVerifyPtr, NATIVE_CERT_VERIFY);
        }
        mNativeCertVerifyPtr = nativePtr;
        return this;
    }

    /**
     * 设置CertificateVerifier回调
     * @param nativeHandle Native HttpRequest对象
     * @param callerWeakPtr JVM对象弱引用指针，提供给Native层获取JVM对象
     * @param isRemove 移除时传true，否则传false
     * @return 证书校验对象指针
     */
    private static native long setCertificateVerifierNative(long nativeHandle, long callerWeakPtr, boolean isRemove);

    /**
     * 设置HTTP头属性
     * @param name 设置项名称
     * @param value 设置值，为NULL时以空字符串代替
     * @return 当前Request对象
     * @throws NullPointerException 'name'为NULL
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setRequestHeader(String name, String value) {
        checkNotNull(name, "name cannot be null");
        ensureNotClosed();
        if (value == null) {
            value = "";
        }
        setRequestHeaderNative(mNativePtr, name, value);
        return this;
    }

    /**
     * 设置HTTP头属性
     * @param name 设置项名称
     * @param value 设置值
     */
    private static native void setRequestHeaderNative(long nativeHandle, String name, String value);

    /**
     * 设置HTTP下载进度监听器
     * @param listener 监听器
     * @return 当前Request对象
     * @throws IllegalStateException HTTP请求已关闭
     */
    public HttpRequest setDownloadProgressListener(LongPairComparator listener) {
        ensureNotClosed();
        mDownloadProgressListener = listener;
        setDownloadProgressListenerNative(
                mNativePtr, mNativeWeakSelfPtr, listener == null);

        return this;
    }

    /**
     * 设置HTTP下载进度监听器
     * @param nativeHandle Native HTTP对象
     * @param callerWeakLongPtr 弱引用指针，提供给Native层获取JVM对象
     * @param isNull 监听器是否为空
     */
    private static native void setDownloadProgressListenerNative(
            long nativeHandle, long callerWeakLongPtr, boolean isNull);

    /**
     * 分派进度通知
     * @param current 当前进度
     * @param max 最大进度
     * @return 监听器的处理结果，监听器不存在时返回-1
     */
    @SuppressWarnings("unused")
    private int dispatchProgressUpdated(long current, long max) {
        if (mDownloadProgressListener != null) {
            return mDownloadProgressListener.compare(current, max);
        }

        SafeLog.error(TAG, "mDownloadProgressListener not exist");
        return -1;
    }

    @Override
    public void close() {
        if (mClosed) {
            return;
        }

        mClosed = true;
        mStackTrace = null;
        destroyObjectNative(mNativeWeakSelfPtr, NATIVE_WEAK_REF);
        destroyObjectNative(mNativeDataSourcePtr, NATIVE_DATA_SOURCE);
        destroyObjectNative(mNativeDataTargetPtr, NATIVE_DATA_TARGET);
        destroyObjectNative(mNativePtr, NATIVE_HTTP_REQUEST);
        destroyObjectNative(mNativeCertVerifyPtr, NATIVE_CERT_VERIFY);
    }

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
                SafeLog.warn(TAG, "HttpRequest instance not closed, create by ", mStackTrace);
            }
            close();
        }

        super.finalize();
    }

    /**
     * 检查请求是否已关闭
     * @throws IllegalStateException HTTP请求已关闭
     */
    private void ensureNotClosed() {
        if (mClosed) {
            throw new IllegalStateException("invoke method on a closed object");
        }
    }

    /**
     * 检查线程，避免网络操作在主线程进行
     * @throws NetworkOnMainThreadException 如果在主线程使用网络相关的功能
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
