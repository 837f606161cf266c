package com.garsadex.vpn.client.service.line;

/**
 * 选择线路的回调函数，用于上层应用自行处理回调
 *
 */
public interface SelectLineCallback {
    /**
     * 当成功地选中线路下调用
     *
     * @param selectedLine 选中的线路，可以用于登录轮询
     */
    void onSelectLineSuccess(LineSelectResult selectedLine);

    /**
     * 选路失败下调用
     *
     * @param errCode 返回的错误码
     */
    void onSelectLineFailed(int errCode);
}
