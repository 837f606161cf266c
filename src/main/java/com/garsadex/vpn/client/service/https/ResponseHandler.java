package com.garsadex.vpn.client.service.https;

/**
 * 允许用户自定义自己的http回调方法
 *
 */
public interface ResponseHandler {
    /**
     * 处理请求的结果
     *
     * @param url 请求URL地址
     * @param errorCode 错误码
     * @param response HttpResponse对象
     * @return 处理结果
     */
    int handleResponse(String url, int errorCode, HttpResponse response);
}
