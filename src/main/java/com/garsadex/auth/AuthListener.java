package com.garsadex.auth;

/**
 * 认证过程监听器，由{@link AuthManager}按VPN回调的结果通知。
 * 返回true表示已处理，后面的监听器不再通知。
 */
public interface AuthListener {

    /** VPN初始化失败 */
    boolean onInitFailed(AuthManager m);

    /** VPN初始化成功，可以登录 */
    boolean onInitSuccess(AuthManager m);

    /** 认证失败 */
    boolean onAuthFailed(int errorCode, String errorMessage, AuthManager m);

    /** 认证成功；errorCode为下一步的认证类型，20表示认证完成 */
    boolean onAuthSuccess(int errorCode, String errorMessage, AuthManager m);

    /** 注销完成 */
    boolean onLogoutFinished(AuthManager m);

    /** 会话被关闭 */
    boolean onSessionClosed(AuthManager m);

    /** 重新获取短信验证码的结果 */
    default boolean onSmsStatus(int status) {
        return false;
    }

    /** 无法识别的回调结果 */
    default boolean onError(int errorCode) {
        return false;
    }
}
