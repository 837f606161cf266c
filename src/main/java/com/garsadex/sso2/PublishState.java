/*
 * Maps integer publish codes to enum values: 0 is NORMAL, 1 is UNPUBLISHED, and any other code is
 * UNKONWN.
 */
package com.garsadex.sso2;

/**
 * VPN发布状态
 */
public enum PublishState {

    NORMAL(0), // 正常发布
    UNPUBLISHED(1), // 撤销发布
    UNKONWN(-1); // 未知

    private int value;

    PublishState(int state) {
        this.value = state;
    }

    public int getValue() {
        return value;
    }

    /**
     * fromValue(-1) and fromValue(7) both return UNKONWN, so a round trip through getValue
     * preserves only the codes 0, 1 and -1.
     */
    public static PublishState fromValue(int n) {
        switch (n) {
            case 0:
                return PublishState.NORMAL;
            case 1:
                return PublishState.UNPUBLISHED;
            default:
                return PublishState.UNKONWN;
        }
    }
}
