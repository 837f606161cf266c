/*
 * Runs line-selection requests. CONNECT and NETWORK_CHANGE requests are answered from
 * LineCacheManager when its cache is reusable; otherwise a LineSelectionTask is started with this
 * manager as its listener. Tasks are kept in a map keyed by TaskType, so at most one runs per
 * type, and a new request cancels and replaces the pending one. When a task reports back, the
 * entry for its type is removed, a result of line type 2 is written to the cache, and the caller's
 * SelectLineCallback is invoked.
 */
package com.garsadex.vpn.client.service.line;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.garsadex.vpn.client.service.log.SafeLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 线路选择管理类，单例类，通过LineSelectionTask进行线路选择
 * 1.合并相同的选路任务，比如相同type的选路，如果之前的选路task没有完成，就需要先Cancel之前的，再再次新建一个LineSelectionTask
 */
public class LineSelectManager implements LineSelectionListener {

    /**
     * Raw map from TaskType to LineSelectionTask. It is concurrent because listener callbacks may
     * arrive on a task's worker thread or on the caller's handler thread.
     */
    private ConcurrentHashMap taskMap;
    private Handler handler;

    LineSelectManager() {
        taskMap = new ConcurrentHashMap();
        handler = null;
        initHandlerThread();
    }

    public static final LineSelectManager getInstance() {
        return LineSelectManagerHolder.instance;
    }

    @Override
    public void onSelectSuccess(LineSelectResult result, UserTaskInfo userTaskInfo) {
        SafeLog.info(TAG, "select line success. " + result.toString());
        String originUrl = userTaskInfo.url;
        TaskType taskType = userTaskInfo.taskType;
        
        // The entry is removed before the callback below, so a request made from inside that
        // callback starts fresh instead of cancelling this finished task.
        removeTask(taskType);
        // Only results of line type 2 are cached, and the cache-hit path in startSelection also
        // rebuilds its result with type 2.
        if (2 == result.lineType) {
            LineCacheManager.getInstance().saveSelectResult(originUrl, userTaskInfo.networkState, result);
        }
        userTaskInfo.callback.onSelectLineSuccess(result);
    }

    @Override
    public void onSelectFailed(int errorCode, UserTaskInfo userTaskInfo) {

        SafeLog.error(TAG, "select line failed, error:" + errorCode);
        TaskType taskType = userTaskInfo.taskType;

        removeTask(taskType);
        userTaskInfo.callback.onSelectLineFailed(errorCode);
    }

    /**
     * 发起一次选路
     * @param url 要选路的url
     * @param taskType 选路的task类型
     * @param callback 回调函数
     * @param threadHandler 回调时所运行的handler
     * @return 无法获取网络状态时返回false
     */
    public boolean startSelection(String url, TaskType taskType, SelectLineCallback callback, Handler threadHandler) {
        // Bad arguments throw rather than return false; false is kept for an unreadable network
        // state, such as before LineCacheManager.initialize.
        if (null == taskType || TextUtils.isEmpty(url) || null == callback) {
            throw new IllegalArgumentException("inputUrl/callback cannot be empty/null");
        }
        SafeLog.info(TAG, "start line selection, task type:" + taskType);
        LineCacheManager cacheManager = LineCacheManager.getInstance();
        NetworkState networkState = cacheManager.currentNetworkState();
        if (networkState == null) {
            return false;
        }
        switch (taskType)
        {
            // 连接和网络变化的都应该进行缓存判断，其他的再次需要选路
            case CONNECT:
            case NETWORK_CHANGE:
            {
                // 不需要重新选路直接返回缓存内容
                if (!cacheManager.isReselectRequired(url)) {
                    final String[] cachedLines = cacheManager.getCachedLines(networkState.type);
                    final String[] cachedCandidate = cacheManager.getCachedCandidates(networkState.type);
                    // The cache is used only when it has both a selected URL and a VPN address
                    // plus at least one candidate. Otherwise a full selection runs, even though
                    // the cache was judged fresh.
                    if (null != cachedLines && cachedLines.length > 1 && cachedCandidate.length > 0) {
                        LineSelectResult result = new LineSelectResult(cachedLines[0],
                                2, cachedLines[1], cachedCandidate);
                        SafeLog.info(TAG, "Do not need select line again.");
                        // On a cache hit the callback runs synchronously on the calling thread,
                        // and threadHandler is not used.
                        callback.onSelectLineSuccess(result);
                        return true;
                    }
                }
                break;
            }
            default:
                break;
        }

        LineSelectionTask task = (LineSelectionTask) taskMap.get(taskType);
        // Cancelling sets the old task's flag and removes its posted callback, so its result is
        // suppressed and the caller hears only from the replacement.
        if (null != task) { ///< 如果存在重复的选路任务则取消之前的任务,重新创建一个
            SafeLog.warn(TAG, "Reduplicate line selection task.");
            task.cancel();
            removeTask(taskType);
        }

        // 启动一个新的selector
        UserTaskInfo userTaskInfo = new UserTaskInfo(url, taskType, networkState,
                callback, threadHandler);
        task = new LineSelectionTask(userTaskInfo, this);
        task.start();
        putTask(taskType, task);
        return true;
    }

    private void putTask(TaskType type, LineSelectionTask task) {
        taskMap.put(type, task);
    }

    private void removeTask(TaskType type) {
        taskMap.remove(type);
    }

    // 创建一个HandlerThread及其Handler
    private void initHandlerThread() {
        HandlerThread thread = new HandlerThread("RECONNECT_THREAD");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private static final String TAG = "LineSelectManager";
}
