package com.garsadex.vpn.client.service.line;

/**
 * 外部请求选路时候的任务类型
 * CONNECT: 连接时
 * LOGIN_FAILED: 登录认证失败时
 * NETWORK_CHANGE: 网络变化时
 * CONNECT_FAILED: 连接时选择失败的后续状态
 * OTHER: 其他
 *
 */
public enum TaskType {
    CONNECT,
    LOGIN_FAILED,
    NETWORK_CHANGE,
    CONNECT_FAILED,
    OTHER,
}
