/*
 * A login screen container that stacks a mode switch bar, a stretchable spacer and a centered auth
 * box, and swaps password and certificate panels inside the box. showSwitchButton creates the
 * switch with this view as its listener. onAuthTypeChanged then shows one of two lazily built
 * panels, which are kept once created. A global layout listener loads the background image from
 * the orientation-dependent path in SafeConfig, scaled to the measured size. It also fixes the
 * spacer's measured height after each panel swap or configuration change.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.config.SafeConfig;
import com.garsadex.ssl.vpn.common.LocaleResources;

import java.io.File;

/**
 * LoginViewInner是一个垂直布局的容器框架，在加入各种子View时，以及方向切换时，都需要手动刷新布局
 */
public class LoginViewInner extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener, OnSwitchListener {
    /**
     * Supplies the saved user and password for the password panel and the two background image
     * paths.
     */
    private final SafeConfig config;
    private String backgroundPath;

    // 子控件部分
    private LinearLayout switchContainer = null; // 用于容纳切换按钮的容器
    private LinearLayout authContainer = null;// 用于容纳登录框的容器
    /**
     * Package-visible, like certPath and the listener fields below. The click listener helpers are
     * constructed with this view.
     */
    PasswordAuthView passwordAuthView = null;
    private CertAuthView certAuthView = null;

    private String loginText = null;
    /**
     * Assigned only by setCertPath, and only when the certificate panel already exists.
     */
    String certPath = null;
    LoginListener loginListener = null;
    LongClickListener loginLongClickListener = null;
    private TextView spacerView;

    /**
     * Set to true after a panel swap or refreshLayout. The next onGlobalLayout reads the spacer's
     * measured height, applies it as a fixed height, and clears the flag.
     */
    private boolean needsHeightReset = false; // 重置: 布局变化、旋转屏幕等时，
    // 需要重新设置部分参数(切换按钮与输入框的占位条 高度为0)
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * 初始化LoginViewInner
     */
    public LoginViewInner(Context context, SafeConfig config) {
        super(context);
        this.config = config;
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        // 根据方向,选择背景
        updateBackground();

        // 切换按钮
        switchContainer = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 30, 0, 0);
        switchContainer.setLayoutParams(lp);
        switchContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(switchContainer);

        spacerView = new TextView(context);
        spacerView.setVisibility(View.INVISIBLE);
        addView(this.spacerView);
        
        // 登录框外容器
        LinearLayout authFrameContainer = new LinearLayout(context);
        authFrameContainer.setOrientation(LinearLayout.HORIZONTAL);
        authFrameContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(authFrameContainer);

        // 占位条
        TextView placeLabel = new TextView(context);
        placeLabel.setVisibility(View.INVISIBLE);
        authFrameContainer.addView(placeLabel);

        // 登录框内容器
        this.authContainer = new LinearLayout(context);
        authContainer.setOrientation(LinearLayout.VERTICAL);
        authFrameContainer.addView(authContainer);

        // 占位条
        TextView rightPlaceLabel = new TextView(context);
        rightPlaceLabel.setVisibility(View.INVISIBLE);
        authFrameContainer.addView(rightPlaceLabel);
        // 伸缩修饰
        if (!DisplayUtils.isTablet(context)) {
            // The spacer is the only weighted child of this vertical layout, so it takes all
            // leftover height whatever its weight. Horizontally, weights 1:20:1 give a 440 px
            // phone row a 400 px auth box and two 20 px margins. The tablet weights 1:3:1 give a
            // 1000 px row a 600 px box.
            spacerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 16));
            placeLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            authContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 20));
            rightPlaceLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            this.setPadding(0, 0, 0, DisplayUtils.dpToPx(20f));
        } else {
            spacerView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            placeLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            authContainer.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
            rightPlaceLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            this.setPadding(0, 0, 0, DisplayUtils.dpToPx(20f));
        }
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * 清空切换按钮,登录框
     */
    public void clearViews() {
        // removeAllViewsInLayout detaches children without requesting a new layout. The panels
        // survive in their fields and are re-added later.
        switchContainer.removeAllViewsInLayout();
        authContainer.removeAllViewsInLayout();
    }

    /**
     * 显示切换按钮(密码登录,证书登录)
     */
    public void showSwitchButton() {
        switchContainer.removeAllViewsInLayout();
        // Index 0 is password and index 1 is certificate, matching the type values tested in
        // onAuthTypeChanged.
        String[] modes = {LocaleResources.resources.passwordAuth, LocaleResources.resources.certAuth};
        SwitchButton switchBar = new SwitchButton(getContext(), modes);
        switchBar.setOnSwitchListener(this);
        this.switchContainer.addView(switchBar);
        // 当前显示密码框
        showPasswordAuth();
    }

    /**
     * 设置证书路径,以显示在登录框中
     *
     * @param path : 证书路径
     */
    public void setCertPath(String path) {
        if (this.certAuthView != null) {
            this.certPath = path;
            File file = new File(path);
            // Shows only the file name, while certPath keeps the full path. The call is ignored
            // entirely if the certificate panel has not been built yet.
            this.certAuthView.setCertText(file.getName());
        }
    }

    public void setOnLoginListener(LoginListener loginListener){
        this.loginListener = loginListener;
    }

    public void setOnLoginLongClickListener(LongClickListener loginLongClickListener) {
        this.loginLongClickListener = loginLongClickListener;
    }

    /**
     * 向authContainer中添加密码认证部分, 已有则只是显示passwordAuthView所在的View
     */
    private void showPasswordAuth() {
        authContainer.removeAllViewsInLayout();
        if (this.passwordAuthView == null) {
            // Built on the first show with the saved user and password, and wired to listeners
            // that wrap this view. autoLogin runs only on that first build, not on later re-shows.
            this.passwordAuthView = new PasswordAuthView(getContext(), config.savedUser, config.savedPassword);
            this.passwordAuthView.setOnLoginClickListener(new LoginClickListener(this));
            this.passwordAuthView.autoLogin();
            this.passwordAuthView.setOnLoginLongClickListener(new LoginLongClickListener(this));
            // Applies login text set before the panel existed. Later changes arrive through
            // setLoginText.
            if (this.loginText != null) {
                this.passwordAuthView.setLoginText(this.loginText);
            }
        }
        this.authContainer.addView(this.passwordAuthView);
        // Zeroes the spacer and raises the flag so the next layout pass measures the spacer afresh
        // with the new panel, then pins that height.
        this.spacerView.setHeight(0);
        needsHeightReset = true;
    }

    /**
     * 向authContainer中添加证书认证部分, 已有则只显示
     */
    private void showCertAuth() {
        authContainer.removeAllViewsInLayout();
        if (this.certAuthView == null) {
            this.certAuthView = new CertAuthView(getContext());
            this.certAuthView.setOnCertClickListener(new CertClickListener(this));
            this.certAuthView.setOnLoginClickListener(new CertLoginClickListener(this));
            // Unlike the password panel, this one takes the outside long-click listener directly,
            // and only if it was set before the first certificate show.
            if (this.loginLongClickListener != null) {
                this.certAuthView.setOnLoginLongClickListener(this.loginLongClickListener);
            }
            if (this.loginText != null) {
                this.certAuthView.setLoginText(this.loginText);
            }
        }
        this.authContainer.addView(this.certAuthView);
        this.spacerView.setHeight(0);
        needsHeightReset = true;
    }

    /**
     * 设置背景图片路径,在下次布局时加载
     */
    private void setBackgroundPath(String path){
        this.backgroundPath = path;
        // The new path takes effect only when onGlobalLayout next runs and finds no background or
        // a changed size.
        invalidate(); // 强制刷新(提醒,但设置背景不会立即生效)
    }

    @Override
    public void onAuthTypeChanged(int originalType, int newType) {
        // Re-selecting the current mode does nothing, so the shown panel is not rebuilt.
        if (originalType == newType){
            return;
        }

        // 0 selects password and 1 selects certificate. Any other value is ignored.
        if (newType == 0) {
            this.showPasswordAuth();
        } else if (newType == 1) {
            // Hides the password panel's keyboard before its fields are detached.
            this.passwordAuthView.hideKeyboard();
            this.showCertAuth();
        }
    }

    /**
     * 布局发生变化时调用
     */
    @Override
    public void onGlobalLayout() {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Reloads the image only when there is no background or the size changed. updateBackground
        // clears the background, so a reload follows even when the size stays the same.
        if (this.getBackground() == null || lastWidth != width || lastHeight != height) {
            this.lastWidth = width;
            this.lastHeight = height;

            if (backgroundPath != null) {       // 设置背景图片
                Bitmap bm = DisplayUtils.loadBitmap(getContext(), backgroundPath);
                // If the bitmap fails to load, the current background is left unchanged.
                if (bm != null) {
                    // The image is scaled to exactly the measured width and height. CLAMP tiling
                    // then only repeats edge pixels if the drawable is larger than the image.
                    Bitmap scaledBackground = DisplayUtils.scaleBitmap(bm, width, height);
                    BitmapDrawable dr = new BitmapDrawable(getResources(), scaledBackground);
                    dr.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    this.setBackgroundDrawable(dr);
                }
            }
        }

        // 部分修正参数(切换按钮与浮框的占位条)
        if (needsHeightReset && spacerView != null) {
            // Reuses height for the spacer's own measured height and fixes it. Clearing the flag
            // makes this happen once per reset, not on every layout pass.
            height = spacerView.getMeasuredHeight();
            spacerView.setHeight(height);
            needsHeightReset = false;
        }
    }

    /**
     * 更新背景
     */
    private void updateBackground(){
        // Clearing first ensures the next onGlobalLayout reloads the image for the new
        // orientation.
        this.setBackgroundDrawable(null);
        int interfaceOrientation = getResources().getConfiguration().orientation;
        // Only landscape uses the landscape path. Portrait and every other orientation value use
        // the portrait path.
        if (interfaceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 横屏
            setBackgroundPath(config.landscapeBackground);
        } else {
            // 竖屏
            setBackgroundPath(config.portraitBackground);
        }
    }

    /**
     * 重置loginviewInner,布局参数将重置,子控件不会清空
     */
    public void refreshLayout(){
        // Zeroes the spacer and raises the flag, the same as a panel swap, so the spacer is
        // re-measured for the new size.
        this.needsHeightReset = true;
        if(this.spacerView != null){
            this.spacerView.setHeight(0);
        }

        updateBackground();

        // 仅做布局属性的重置
        this.requestLayout(); // invalidate强制刷新(重绘),requestLayout-强制重新布局
    }

    /**
     * 设置登录文字
     */
    public void setLoginText(String loginText) {
        // Stored so that panels built later also receive the text. Any panels that already exist
        // are updated immediately.
        this.loginText = loginText;
        if (this.passwordAuthView != null) {
            this.passwordAuthView.setLoginText(this.loginText);
        }
        if (this.certAuthView != null) {
            this.certAuthView.setLoginText(this.loginText);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or other configuration change re-measures the spacer and picks the matching
        // background.
        this.refreshLayout();
    }
}
