package com.garsadex.sso.chromium;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso.ActionPerformer;
import com.garsadex.sso.HierarchyCallback;
import com.garsadex.sso.ViewHierarchy;
import com.garsadex.sso.web.WebPage;
import com.garsadex.sso.web.WebViewSSOMonitor;

import java.util.ArrayList;

/**
 * 浏览器标签页管理：当前标签页是Activity中的第一个WebView，
 * 网页数据来自WebViewSSOMonitor
 */
public class ChromiumTabManager {

    private static final ChromiumTabManager instance = new ChromiumTabManager();

    private Handler handler;
    private TabCallback callback;
    private final ViewHierarchy tabFinder = new ViewHierarchy();
    private final ActionPerformer controlDelegate = new TabActionPerformer(this);

    public static ChromiumTabManager getInstance() {
        return instance;
    }

    public void setCallbacks(Handler handler, TabCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

    public void setMode(int mode, ArrayList items) {
        WebViewSSOMonitor.getInstance().setMode(mode, items);
    }

    public ActionPerformer getControlDelegate() {
        return controlDelegate;
    }

    public String getCurrentUrl(Activity activity) {
        WebView tab = findTab(activity);
        return tab == null ? null : tab.getUrl();
    }

    /**
     * 截取当前标签页，完成后在handler所在线程回调
     * @return 当前没有可截取的标签页时返回false
     */
    public boolean startCapture(Activity activity, ViewHierarchy viewHierarchy, Handler handler,
                                HierarchyCallback callback) {
        WebView tab = findTab(activity);
        if (tab == null) {
            return false;
        }

        WebPage page = WebViewSSOMonitor.getInstance().getCurrentPage(tab);
        if (page == null) {
            Log.info("ChromiumTabManager", "tab page not ready");
            return false;
        }

        Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(tab.getWidth(), tab.getHeight(), Bitmap.Config.ARGB_8888);
            tab.draw(new Canvas(bitmap));
        } catch (Exception e) {
            Log.error("ChromiumTabManager", "capture tab fail", e);
            return false;
        }

        int[] location = new int[2];
        tab.getLocationOnScreen(location);
        View content = activity.findViewById(android.R.id.content);
        page.setSession(new CaptureResult(bitmap, location, tab.getId(),
                viewHierarchy.getCodedIdOf(content, tab)));
        handler.post(new CaptureTask(callback, page));
        return true;
    }

    final WebView findTab(Activity activity) {
        if (activity == null) {
            return null;
        }

        ArrayList tabs = tabFinder.collectWebViews(activity.findViewById(android.R.id.content), null);
        return tabs.isEmpty() ? null : (WebView) tabs.get(0);
    }
}
