package com.garsadex.vpn.client.service.https;

/**
 * 比较两个长整型值的接口类
 *
 */
public interface LongPairComparator {
    /**
     * 比较两个长整型值
     * @param leftValue 左侧值
     * @param rightValue 右侧值
     * @return 比较结果
     */
    int compare(long leftValue, long rightValue);
}
