/*
 * A flat, color-filled button that handles its own touches instead of using Button's default
 * handling. A state-list background switches color while the button is pressed. onTouchEvent keeps
 * two flags, touchActive and touchHandled, across a gesture from down to up or cancel. On release
 * a click fires only if the finger stayed within the view plus the system touch slop and
 * touchHandled is still false. A LongPressChecker runnable is posted on down with a 3-second delay
 * and removed when the finger leaves, the gesture is cancelled, or a click fires.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;

import com.garsadex.ssl.vpn.common.ThemeColors;

/**
 * 扁平按钮,简单封装Button的行为
 */
public class FlatButton extends Button {

    private boolean touchActive = false;
    /**
     * Package-visible. It is reset to false on down, on move-out, on cancel and after release. If
     * it is true at release, performClick is skipped.
     */
    boolean touchHandled = false;
    private LongPressChecker longPressRunnable = null;

    /**
     * The starting value of 20 is replaced on every touch event by the system's scaled touch slop.
     */
    private int touchSlop = 20;

    public FlatButton(Context context, String title) {
        super(context);
        this.setText(title);
        this.setTextColor(Color.WHITE);
        this.setPadding(0, 0, 0, 0);
        StateListDrawable bg = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so pressed-and-enabled must
        // come before focused, and the empty state set goes last as the fallback.
        bg.addState(PRESSED_ENABLED_STATE_SET, new ColorDrawable(ThemeColors.GREEN_OVERLAY));
        bg.addState(ENABLED_FOCUSED_STATE_SET, new ColorDrawable(Color.GRAY));
        bg.addState(EMPTY_STATE_SET, new ColorDrawable(ThemeColors.GREEN_PRIMARY));
        setBackgroundDrawable(bg);
    }

    private void removeLongPressCheck() {
        if (null != longPressRunnable) {
            this.removeCallbacks(longPressRunnable);
        }
    }

    /**
     * Delegates unchanged. Overriding it makes this protected method reachable from other classes
     * in this package.
     */
    @Override
    protected int getWindowAttachCount() {
        return super.getWindowAttachCount();
    }

    private boolean isWithinBounds(float x, float y, float delta) {
        // Accepts points up to delta outside each edge. For a 200x80 view with delta 16, x from
        // -16 to below 216 and y from -16 to below 96 count as inside.
        boolean b = (y >= -delta) && (x >= -delta) && (x < ((getRight() - getLeft()) + delta))
                && (y < ((getBottom() - getTop()) + delta));
        return b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 如果当前的Button不响应任何事件则直接返回false,代表Button此刻不会消耗任何拖动的事件
        if (!isClickable() && !isLongClickable()) {
            return false;
        }

        int x;
        int y;

        // Re-read on every event, so a configuration change is picked up without rebuilding the
        // button.
        touchSlop = ViewConfiguration.get(this.getContext()).getScaledTouchSlop();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts here: the flags are cleared and the pressed state switches
                // the background.
                this.touchHandled = false;
                this.touchActive = true;
                setPressed(true);
                if (isLongClickable()) {
                    if (this.longPressRunnable == null) {
                        this.longPressRunnable = new LongPressChecker(this);
                    }
                    this.longPressRunnable.saveAttachCount();
                }
                // Posts the long-press check 3000 ms after down. The pending post is cancelled
                // through removeLongPressCheck.
                postDelayed(this.longPressRunnable, 3000L);
                break;

            case MotionEvent.ACTION_MOVE:
                x = (int) event.getX();
                y = (int) event.getY();
                boolean bWithinBounds = isWithinBounds(x, y, touchSlop);
                // Leaving the slop area cancels the pending check and clears the press. Moving
                // back in does not re-arm it, so a later release sees neither pressed nor active
                // and fires no click.
                if (!bWithinBounds) {
                    // Moved outside button
                    if (this.touchActive) {
                        this.removeLongPressCheck();
                        this.touchHandled = false;
                        this.touchActive = false;
                    }
                    setPressed(false);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (this.touchActive) {
                    this.removeLongPressCheck();
                    this.touchHandled = false;
                    this.touchActive = false;
                }
                setPressed(false);
                break;

            case MotionEvent.ACTION_UP:
                // Either flag counts as an active press. If touchHandled was set during the
                // gesture, release only clears the pressed look.
                if (isPressed() || this.touchActive) {
                    if (!this.touchHandled) {
                        this.removeLongPressCheck();
                        this.performClick(); // 会触发OnClick事件等
                    }
                    this.touchHandled = false;
                    setPressed(false);
                }
                this.touchActive = false;
                break;

            default:
                break;

        }

        // Returns true for every action once the button is clickable, so it receives the whole
        // gesture, including move, up and cancel.
        return true;
    }
}
