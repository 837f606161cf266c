package com.garsadex.vpn.client.service.line;

/**
 * 负责处理LineSelectionTask的回调函数
 */
interface LineSelectionListener {
    /**
     * 当成功地选中线路下调用
     * @param selectedLine 选中的线路，可以用于登录轮询
     * @param userTaskInfo 任务的信息
     */
    void onSelectSuccess(LineSelectResult selectedLine, UserTaskInfo userTaskInfo);

    /**
     * 选路失败下调用
     * @param errorCode 返回的错误码
     */
    void onSelectFailed(int errorCode, UserTaskInfo userTaskInfo);
}
