/*
 * Attaches a watermark to each window the app adds and keeps it current. After init installs a
 * window-session hook, each window add reaches addWatermarkToWindow, which finds the window's root
 * view and either appends a WatermarkView to a FrameLayout root or, on API 18 and up, adds a
 * drawable to another root's overlay. Both kinds of target are tracked as weak references for
 * later redraws. The current WatermarkGenerator is shared state that drawing reads;
 * updateWatermark rebuilds it on init, on each return to the foreground and on policy updates,
 * which are posted to the main thread first.
 */
package com.garsadex.sec.watermark;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewOverlay;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.garsadex.activitylock.ForegroundListener;
import com.garsadex.activitylock.ForegroundTracker;
import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.ReflectionHelper;
import com.garsadex.awork.WorkConfig;
import com.garsadex.activityhook.HookException;
import com.garsadex.activityhook.HookInstaller;
import com.garsadex.sec.emmconf.AppPolicyInfo;
import com.garsadex.sec.policyupdate.EMMPolicyUpdateManager;
import com.garsadex.sec.policyupdate.PolicyUpdateListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 水印管理
 */
public final class WatermarkManager implements PolicyUpdateListener {

    // Log tag
    private static final String TAG = "WatermarkManager";

    /**
     * Application context, set in init and passed to each new generator.
     */
    private Context       context;
    private WorkConfig    workConfig;
    /**
     * Current generator, null when the config disables the watermark; WatermarkView.onDraw reads
     * it on every draw.
     */
    private WatermarkGenerator watermark;
    private boolean       initialized       = false;
    /**
     * Re-entrancy flag for addWatermarkToLayout.
     */
    private boolean       layoutInProgress  = false;
    /**
     * Weak references to watermark views and overlay root views, so this set keeps no closed
     * window's views alive; dead entries are pruned on foreground and on redraw.
     */
    private Set           watermarkViews    = new HashSet();
    private WatermarkHandler handler       = new WatermarkHandler(this);
    /**
     * Latest switch from the dynamic policy; it can arrive before init and is applied the next
     * time updateWatermark runs.
     */
    private boolean watermarkEnabled = false;


    // 在回到前台时更新
    private final ForegroundListener activityLockListener = new ActivityLockCallback(this);

    /**
     * 初始化水印：hook窗口会话并注册前台监听
     */
    public void init(final Application app, final WorkConfig config) {
        if(app == null || config == null) {
            throw new IllegalArgumentException("app and workConfig cannot be null");
        }
        // A call after a successful init returns at once; if hooking fails, initialized stays
        // false, so a later call retries.
        if(initialized) { return; }
        // hook掉window session的addView相关接口
        try {
            // Installed first: if it throws, no listener is registered and no state is stored.
            HookInstaller.hookWindowSession(app.getApplicationContext(), new WindowSessionHookFactory(this));
        } catch (HookException e) {
            Log.error(TAG, "hookWindowSession failed", e);
            return;
        }
        ForegroundTracker.get().addListener(activityLockListener);

        // Context and config are set before the first updateWatermark, which reads workConfig and
        // passes context to a new generator.
        this.context = app.getApplicationContext();
        this.workConfig = config;

        // 首次初始化水印
        updateWatermark();

        this.initialized = true;
    }

    /**
     * Package-private; the single instance comes from WatermarkManagerHolder, and because it
     * registers here, policy updates can arrive before init.
     */
    WatermarkManager() {
        EMMPolicyUpdateManager.getInstance().register(this);
    }

    public static WatermarkManager getInstance() {
        return WatermarkManagerHolder.instance;
    }

    public WatermarkGenerator getWatermark() {
        return watermark;
    }

    /**
     * 根据配置更新水印
     */
    final void updateWatermark() {
        // Precondition: workConfig is set by init; a call before that throws NullPointerException.
        WatermarkConfig newConfig = workConfig.getWatermarkConfig();
        if (newConfig == null) { // not configed, just refresh
            Log.warn(TAG, "WatermarkConfig is null, change nothing");
            if (watermark != null) {
                watermark.refresh();
            }
            return;
        }

        // 使用动态下发的策略进行设置
        if (EMMPolicyUpdateManager.getInstance().needUseDynamicPolicy()) {
            // Under dynamic policy the policy switch overrides the flags bit with value 1: it is
            // cleared when disabled and set when enabled.
            if (!watermarkEnabled) {
                newConfig.flags &= (~1);
            } else {
                newConfig.flags |= 1;
            }
        }

        Log.info(TAG, "WatermarkConfig=" + newConfig);

        // When disabled, the generator is dropped; views keep drawing but pass a null generator to
        // WatermarkUtils.
        if (!newConfig.isEnabled()) {  // 所有的显示配置项均为空
            watermark = null;
            return;
        }

        // An equal config keeps the existing generator and only refreshes it; any difference,
        // including the flag bit just changed, builds a new one from the current context and
        // workConfig.
        if (watermark != null && newConfig.equals(watermark.getMarkConfig())) {
            Log.info(TAG, "Watermark config not changed");
            watermark.refresh();
            return;
        }

        watermark = new WatermarkGenerator(context, workConfig, newConfig);
    }

    /**
     * 将水印注册到window里
     * @param attrs  添加到屏幕的窗口参数
     */
    void addWatermarkToWindow(final Object windowHandler, final WindowManager.LayoutParams attrs) {
        // windowHandler is the first argument of the intercepted add call; a null one is skipped.
        if (windowHandler != null) {
            try {
                // Reads the private mViewAncestor field, a weak reference to the window's
                // ViewRootImpl, and then that object's mView field, the window's root view.
                Field mViewAncestor = ReflectionHelper.findField(windowHandler, "mViewAncestor");
                WeakReference viewImplRef = (WeakReference) mViewAncestor.get(windowHandler);
                Object viewRootImpl = viewImplRef.get();
                if (viewRootImpl == null) {
                    Log.error(TAG, "ViewRootImpl is null");
                    return;
                }

                Field mView = ReflectionHelper.findField(viewRootImpl, "mView");
                View rootView = (View) mView.get(viewRootImpl);

                addWatermarkToRootView(rootView, attrs);
            } catch (Exception e) {
                // Any reflection failure is logged and swallowed, so the intercepted add call
                // still goes ahead, just without a watermark.
                Log.error(TAG, "add Watermark failed", e);
            }
        }
    }

    private void addWatermarkToRootView(View rootView, WindowManager.LayoutParams attrs) {
        Log.info(TAG, "rootView=" + rootView);

        // A null root leaves this window without a watermark.
        if (rootView == null) {
            Log.warn(TAG, "view is null");
            return;
        }

        // FrameLayout：在其内部添加水印view，并监听子节点变化
        if (rootView instanceof FrameLayout) {
            final FrameLayout viewGroup = (FrameLayout) rootView;
            // A view holds only one hierarchy listener, so this replaces any listener already on
            // the root; later child changes then move the watermark back to the end.
            viewGroup.setOnHierarchyChangeListener(new ChildChangeListener(this, viewGroup));
            addWatermarkToLayout(viewGroup);
            return;
        }

        // NOTE(api18): 非FrameLayout在api 18及以上使用overlay+drawable的方式添加水印
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            addWatermarkOverlay(rootView);
        } else {
            Log.warn(TAG, "non-FrameLayout not supported under api 18");
        }
    }

    @TargetApi(18)
    private void addWatermarkOverlay(View rootView) {
        assert(rootView != null);

        // A root without an overlay gets nothing and is not tracked.
        ViewOverlay overlay = rootView.getOverlay();
        if (overlay == null) return;

        final WeakReference viewRef = new WeakReference(rootView);
        // The root view, not the drawable, is tracked, so refreshWatermarkViews invalidates the
        // root, which redraws its overlay.
        watermarkViews.add(viewRef);
        final WatermarkDrawable drawable = new WatermarkDrawable(this, rootView);

        // 将水印drawable添加到overlay
        overlay.add(drawable);

        // 替换mDrawables，保证水印drawable始终最后绘制
        try {
            // Reaches the overlay's internal mOverlayViewGroup and its mDrawables list by
            // reflection, so the list can be swapped for one anchored on the new drawable.
            final Object overLayViewGroup = ReflectionHelper.findField(overlay, "mOverlayViewGroup").get(overlay);
            final Field mDrawablesField = ReflectionHelper.findField(overLayViewGroup, "mDrawables");
            final ArrayList<Object> mDrawables = (ArrayList<Object>) mDrawablesField.get(overLayViewGroup);

            // A list swapped earlier keeps its first anchor last, so the drawable just added and
            // its reference are undone, leaving one watermark per root.
            if (mDrawables instanceof OverlayDrawableList) {
                Log.warn(TAG, "this overlay has hooked before");
                overlay.remove(drawable);
                watermarkViews.remove(viewRef);
                return;
            }

            // Capacity 4 is only an initial size; the constructor copies the current drawables,
            // which already include the one just added, and appends it only if it is not last.
            final ArrayList<Object> hook = new OverlayDrawableList(4, mDrawables, drawable);
            mDrawablesField.set(overLayViewGroup, hook);
        } catch (Exception e) {
            // If reflection fails, the drawable stays in the overlay in plain order and stays
            // tracked.
            Log.info(TAG, "hook overlay failed");
        }
    }

    /**
     * 将水印view添加到layout的最后
     */
    void addWatermarkToLayout(final FrameLayout layout) {
        // 防止多个ChildChangeListener调用这里
        if (layoutInProgress) {
            return;
        }
        // insertWatermarkView's removeViewAt and addView fire this root's ChildChangeListener,
        // which calls back here; the flag makes those nested calls return at once instead of
        // recursing.
        layoutInProgress = true;
        insertWatermarkView(layout);
        layoutInProgress = false;
    }

    /**
     * 插入水印view，只会在发生变化的时候才会执行处理
     * @param layout
     * @return 发生了水印的设置动作
     */
    private boolean insertWatermarkView(FrameLayout layout) {
        assert(layout != null);

        final int childCount = layout.getChildCount();

        // Already last: no change is made and false is returned.
        if (childCount > 0 && layout.getChildAt(childCount - 1) instanceof WatermarkView) {
            return false;
        }

        // compatible empty screen
        if (childCount == 0) {
            // An empty layout gets no watermark; the next child added starts a new attempt through
            // the listener.
            return false;
        }

        final int FOUND_INDEX_NONE = -1;
        WatermarkView previousWatermarkView = null;
        int previousWatermarkIndex = FOUND_INDEX_NONE;

        // 找到旧的水印，之后删除
        for (int i = 0; i < childCount; ++i) {
            View child = layout.getChildAt(i);
            if (child instanceof WatermarkView) {
                previousWatermarkView = (WatermarkView) child;
                previousWatermarkIndex = i;
                break;
            }
        }

        // Only the first WatermarkView found is moved. Example: children [content, W, dialog]
        // become [content, dialog] after removal at index 1, then [content, dialog, W] once
        // addView appends it.
        if (previousWatermarkIndex != FOUND_INDEX_NONE) {
            layout.removeViewAt(previousWatermarkIndex);
        }

        // The old view is reused rather than recreated.
        WatermarkView watermarkView = previousWatermarkView; // reuse it
        if (watermarkView == null) {
            watermarkView = new WatermarkView(layout.getContext(), this);
        }

        layout.addView(watermarkView);
        // Tracked so that policy updates can redraw it.
        watermarkViews.add(new WeakReference(watermarkView));

        return true;
    }

    // 策略更新回调
    @Override
    public void onPolicyUpdated() {
        AppPolicyInfo appPolicyInfo = EMMPolicyUpdateManager.getInstance().getAppPolicyInfo();
        // A missing policy leaves the current switch unchanged; otherwise only the switch is read
        // here, and handling is deferred to the main-thread handler.
        if(appPolicyInfo == null) {
            Log.warn(TAG, "onPolicyUpdated failed, reason: appPolicyInfo is null");
            return;
        }
        // 获取策略中的水印开关
        boolean waterMarkEnable = appPolicyInfo.waterMarkEnabled;
        Log.info(TAG, "onPolicyUpdated: enable("+ waterMarkEnable +")");
        // 把水印的开关值取出来，在主线程处理
        sendWatermarkEnabled(waterMarkEnable);
    }

    private void sendWatermarkEnabled(boolean waterMarkEnabled) {
        // what = 1 routes to handleWatermarkMessage in WatermarkHandler, and the bundle key must
        // match the one read there.
        Message msg = new Message();
        msg.what = 1;
        Bundle bundle = new Bundle();
        bundle.putBoolean("waterMarkEnable", waterMarkEnabled);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * 重绘水印
     */
    private void refreshWatermarkViews() {
        // Dead references are collected and removed after the loop, because removing from the set
        // while its iterator is in use would throw ConcurrentModificationException.
        Set deadWatermarks = new HashSet();
        final Iterator iter = watermarkViews.iterator();

        // 迭代并且在这个过程中fetch到Weak指向的对象
        while(iter.hasNext()) {
            WeakReference ref = (WeakReference) iter.next();
            View watermark = (View) ref.get();
            if (watermark != null) {
                // postInvalidate schedules a redraw on the view's UI thread, so each watermark
                // view or overlay root picks up the current generator on its next draw.
                watermark.postInvalidate();
            } else {
                deadWatermarks.add(ref);
            }
        }

        if (deadWatermarks.size() > 0) {
            watermarkViews.removeAll(deadWatermarks);
        }
    }

    /**
     * 移除已被回收的水印view引用
     */
    final void removeStaleViews() {
        // Same pruning as refreshWatermarkViews but without redraws; it runs on each return to the
        // foreground, before updateWatermark.
        if (watermarkViews.isEmpty()) {
            return;
        }

        Set deadRef = new HashSet();
        Iterator iter = watermarkViews.iterator();

        while (iter.hasNext()) {
            WeakReference watermarkRef = (WeakReference) iter.next();
            View watermark = (View) watermarkRef.get();

            if (watermark == null) {
                deadRef.add(watermarkRef);
            }
        }

        if (deadRef.size() > 0) {
            watermarkViews.removeAll(deadRef);
        }
    }

    void handleWatermarkMessage(Message msg) {
        if(msg == null) {
            Log.warn(TAG, "handleWatermarkUpdatedMsg failed, reason: msg is null");
            return;
        }
        Bundle bundle = msg.getData();
        if(bundle == null) {
            Log.warn(TAG, "handleWatermarkUpdatedMsg failed, reason: get bundle from msg is null");
            return;
        }
        // Stored before the init check, so a switch received earlier takes effect in init's first
        // updateWatermark; a missing key reads as false.
        watermarkEnabled = bundle.getBoolean("waterMarkEnable");
        if (workConfig == null) {
            // 尚未init，开关值会在init时生效
            return;
        }
        // 刷新水印配置
        updateWatermark();
        // 重绘水印view
        refreshWatermarkViews();
    }
}
