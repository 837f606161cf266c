/*
 * Applies one recorded SSO control step to a live view, chosen by the view's normalized type.
 * Buttons are clicked, check boxes and radio buttons are checked from the control's enabled flag,
 * and edit texts get the control's value. A "listview" view is cast to Spinner and moved to the
 * control's index. A click tries performClick first, then an ACTION_UP sent straight to the view,
 * then a down/up pair sent from the top of the view tree at the view's centre.
 */
package com.garsadex.sso;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.garsadex.bugreport.easyapp.logger.Log;

public class NativeActionPerformer implements ActionPerformer {

    /**
     * Taps the centre of v through its outermost View ancestor, so normal touch dispatch routes
     * the events down to v; returns whether either event was handled.
     */
    private boolean simulateTouchClick(View v) {
        View rootView = v;
        ViewParent parent = v.getParent();
        // The loop stops at the first parent that is not a View, or at null.
        while (parent instanceof View) {
            rootView = (View) parent;
            parent = parent.getParent();
        }

        int[] rootLocation = new int[]{0, 0};
        int[] locationInWindow = new int[]{0, 0};
        rootView.getLocationOnScreen(rootLocation);
        v.getLocationOnScreen(locationInWindow);

        // Centre of v relative to the root: v at screen (100, 300) with size 200x80 and the root
        // at (0, 50) gives (200, 290).
        int x = locationInWindow[0] - rootLocation[0] + v.getWidth() / 2;
        int y = locationInWindow[1] - rootLocation[1] + v.getHeight() / 2;
        Log.info("NativeActionPerformer", "", x, y);
        // A negative coordinate means the centre lies left of or above the root, so no tap is
        // sent.
        if (x < 0 || y < 0) {
            return false;
        }

        // 模拟按下
        MotionEvent downEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, x, y, 0
        );
        boolean success = rootView.dispatchTouchEvent(downEvent);
        downEvent.recycle();

        // 模拟抬起
        MotionEvent upEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, x, y, 0
        );
        // The up is sent even when the down was not consumed; either one being handled counts as
        // success.
        success = rootView.dispatchTouchEvent(upEvent) || success;
        upEvent.recycle();

        return success;
    }

    @Override
    public boolean performAction(Activity target, SsoControl control, View view) {
        String type = SsoControl.getNormalizedViewType(view);
        if (type.equals("button")) {

            if (!view.performClick()) {
                Log.info("NativeActionPerformer", "performClick failed, try dispatchTouchEvent");

                // The bottom-right pixel of the view, in the view's own coordinates.
                int x = view.getWidth() - 1;
                int y = view.getHeight() - 1;
                boolean res = view.dispatchTouchEvent(
                        MotionEvent.obtain(
                                SystemClock.uptimeMillis(),
                                SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, x, y, 0
                        ));
                if (!res) {
                    Log.info("NativeActionPerformer", "dispatchTouchEvent failed, try simulate click on location");
                    res = simulateTouchClick(view);
                    if (!res) {
                        Log.error("NativeActionPerformer", "try all click method, still failed, control=" + control + "" + view);
                    }
                }
            }
        } else if (type.equals(CheckBox.class.getSimpleName().toLowerCase())) {
            ((CheckBox) view).setChecked(control.isEnabled());
        } else if (type.equals(RadioButton.class.getSimpleName().toLowerCase())) {
            ((RadioButton) view).setChecked(control.isEnabled());
        } else if (type.equals(EditText.class.getSimpleName().toLowerCase())) {
            ((EditText) view).setText(control.getValue());
        } else if (type.equals("listview")) {
            ((Spinner) view).setSelection(control.getIndex());
        } else {
            Log.error("NativeActionPerformer", "view type unknown");
        }
        // Returns true for every type, including unknown types and clicks that failed, which are
        // only logged.
        return true;
    }

}
