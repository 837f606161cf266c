/*
 * Keeps the current SSO info snapshot for a process-wide instance and rebuilds it when the update
 * broadcast arrives. register hooks the receiver onto the application context once, and each
 * broadcast runs refreshSsoInfo. That method reads raw SSO info and auth info from the work
 * configuration, re-parses only changed entries when the auth info is unchanged, and publishes the
 * result to the single listener. fetchSsoInfo runs a background task whose result SsoInfoCallback
 * merges into the current snapshot.
 */
package com.garsadex.sso;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.garsadex.awork.WorkConfig;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso.ResultCallback;
import com.garsadex.ssl.vpn.common.ExecutorManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// AWORK的ssoinfo管理器
public class SsoInfoManager {

    /**
     * Package-visible so SsoInfoCallback can replace it after a merge. It is never null: it starts
     * empty, and every replacement is either a new snapshot or a non-null merge input.
     */
    SsoInfoSnapshot snapshot = new SsoInfoSnapshot();
    /**
     * Makes register a one-time action; nothing shown resets it.
     */
    private boolean registered = false;
    private final BroadcastReceiver receiver = new SsoInfoReceiver(this);
    private SsoInfoListener listener;

    SsoInfoManager() {
    }

    public static SsoInfoManager getInstance() {
        return SsoInfoManagerHolder.instance;
    }

    // 创建异步任务
    public GetSsoInfoTask fetchSsoInfo(int jobId, String domain, String url,
            SsoFetchCallback callback) {
        // Starts the task on the shared executor and returns it to the caller. The supplied
        // callback is reached only through SsoInfoCallback, after the merge.
        GetSsoInfoTask
                finalCallback = new GetSsoInfoTask(jobId, domain, url,
                new SsoInfoCallback(this, callback));
        finalCallback.executeOnExecutor(ExecutorManager.getInstance()
                .getExecutor());
        return finalCallback;
    }

    /**
     * Registers on the application context so the registration does not depend on the passed
     * context's lifetime; a null context or a repeated call does nothing.
     */
    public void register(Context context) {
        if (context == null || registered) {
            return;
        }
        IntentFilter filter = (new IntentFilter(
                "com.garsadex.action.ACTION_SSO_INFO_UPDATED"));
        context.getApplicationContext().registerReceiver(receiver, filter);
        registered = true;
    }

    public void setListener(SsoInfoListener listener) {
        this.listener = listener;
    }

    // 刷新ssoinfo
    final void refreshSsoInfo() {
        // There are three outcomes: a failed read leaves the snapshot and listener untouched, a
        // null map publishes an empty snapshot, and otherwise every value is parsed against the
        // current auth info.
        final String tag = "SSOInfoManager";
        final SsoInfoSnapshot old = snapshot;
        final WorkConfig config = WorkConfig.getInstance();
        // One-element array used as an out-parameter that getSsoInfo fills.
        final Map[] ssoInfo = new Map[1];
        boolean validRet = config.getSsoInfo(ssoInfo);
        if (!validRet) {
            Log.warn(tag, "getSsoInfo from aWork failed");
            return;
        } else if (ssoInfo[0] == null) {
            Log.info(tag, "new SSOInfo is null");
            updateSnapshot(new SsoInfoSnapshot());
            return;
        } else {
            AuthInfo authInfo = config.getAuthInfo();
            // Without auth info the old snapshot is kept and nothing is published.
            if (authInfo == null) {
                Log.error(tag, "getAuthInfo failed");
                return;
            }

            SsoFetcher fetcher = new SsoFetcher();
            @SuppressWarnings("rawtypes")
            final Map values = new HashMap();
            // Parsed values can be reused only when the old snapshot has data and was built for
            // equal auth info; otherwise every entry is parsed again.
            if (old.ssoInfo != null && authInfo.equals(old.authInfo)) {
                // A size difference alone marks a change, which catches removed keys that the loop
                // over the new entries cannot see. For example, old {a,b} and new {a} with an
                // equal a: no entry differs, but sizes 2 and 1 give changed=true.
                boolean changed = old.ssoInfo.size() != ssoInfo[0].size();
                for (Object o : ssoInfo[0].entrySet()) {
                    @SuppressWarnings("rawtypes")
                    Map.Entry item = (Map.Entry) o;
                    if (TextUtils.equals((CharSequence) item.getValue(),
                            (CharSequence) old.ssoInfo
                                    .get(item.getKey()))) {
                        // Unchanged raw value, so the previously parsed value is carried over
                        // without calling the fetcher.
                        values.put(item.getKey(), old.resolvedValues.get(item.getKey()));
                    } else {
                        changed = true;
                        values.put(item.getKey(),
                                fetcher.parseSsoInfo(authInfo, (String) item.getValue()));
                    }
                }
                if (changed) {
                    updateSnapshot(new SsoInfoSnapshot(authInfo, ssoInfo[0], values));
                } else {
                    // The snapshot is not replaced and the listener is not called.
                    Log.info(tag, "SSOInfo not changed");
                }
            } else {
                for (Object o : ssoInfo[0].entrySet()) {
                    @SuppressWarnings("rawtypes")
                    Map.Entry item = (Map.Entry) o;
                    values.put(item.getKey(),
                            fetcher.parseSsoInfo(authInfo, (String) item.getValue()));
                }
                updateSnapshot(new SsoInfoSnapshot(authInfo, ssoInfo[0], values));
            }
        }
    }

    // 合并两个快照
    final SsoInfoSnapshot mergeSnapshots(SsoInfoSnapshot to, SsoInfoSnapshot from) {
        // Mutates and returns to. Each key of from whose raw value differs in to is copied
        // together with its parsed value, and keys found only in to are kept, so a merge never
        // removes entries. A side with null ssoInfo yields the other side unchanged.
        if (to == null || to.ssoInfo == null) {
            return from;
        }
        if (from == null || from.ssoInfo == null) {
            return to;
        }
        @SuppressWarnings("rawtypes")
        Iterator i = from.ssoInfo.entrySet().iterator();
        while (i.hasNext()) {
            @SuppressWarnings("rawtypes")
            Map.Entry entry = (Map.Entry) i.next();
            if (!TextUtils.equals((CharSequence) entry.getValue(),
                    (CharSequence) to.ssoInfo.get(entry.getKey()))) {
                to.ssoInfo.put(entry.getKey(), entry.getValue());
                to.resolvedValues.put(entry.getKey(), from.resolvedValues.get(entry.getKey()));
            }
        }
        return to;
    }

    /**
     * The field is replaced before the listener is called synchronously, so a listener that reads
     * the manager sees the new snapshot.
     */
    private void updateSnapshot(SsoInfoSnapshot snapshot) {
        this.snapshot = snapshot;
        if (this.listener != null) {
            this.listener.onSsoInfoChanged(snapshot);
        }
    }
}
