package com.garsadex.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.garsadex.activity.view.RoundRectDrawable;
import com.garsadex.activity.view.CustomDialogView;
import com.garsadex.activity.view.DisplayUtils;
import com.garsadex.activity.view.RoundRectDrawable;

/**
 * Fluent dialog builder producing a preconfigured {@link PlainDialog}
 * containing a {@link CustomDialogView}. Title, two buttons and message
 * are optional; buttons automatically show/hide based on whether their
 * text is set.
 */
@SuppressWarnings("deprecation")
public class DialogBuilder {
    /** Title; hidden when empty. */
    private String title;

    /** Body message. */
    private String message;

    /** Positive button label. */
    private String positiveText;

    /** Negative button label. */
    private String negativeText;

    /** Text colour applied to the positive button (-1 = leave default). */
    private int positiveColor = -1;

    /** Text colour applied to the negative button (-1 = leave default). */
    private int negativeColor = -1;

    /** Hosting context. */
    private Context context;

    /** Optional cancellation flag. */
    private Boolean cancelable;

    /** Listener for the positive button. */
    DialogInterface.OnClickListener positiveListener;

    /** Listener for the negative button. */
    DialogInterface.OnClickListener negativeListener;

    /** Whether the message text uses vertical scrolling. */
    private boolean scrollable = false;

    /** Maximum visible lines when scrolling. */
    private int maxLines;

    /** Message font size in sp (-1 = default). */
    private int textSize = -1;

    /** Message gravity override (-1 = default). */
    private int gravity = -1;

    /**
     * Builds a builder bound to the given context.
     *
     * @param context hosting context
     */
    public DialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Sets the body message.
     * @param message message text
     * @return this builder
     */
    public DialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Sets the title; an empty string hides the title view.
     * @param title title text
     * @return this builder
     */
    public DialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Configures the positive (confirm) button.
     * @param positiveText    label
     * @param positiveListener listener invoked on click
     * @return this builder
     */
    public DialogBuilder setPositiveButton(String positiveText,
            DialogInterface.OnClickListener positiveListener) {
        this.positiveText = positiveText;
        this.positiveListener = positiveListener;
        return this;
    }

    /**
     * Configures the negative (cancel) button.
     * @param negativeText    label
     * @param negativeListener listener invoked on click
     * @param textColor       optional text colour override
     * @return this builder
     */
    public DialogBuilder setNegativeButton(String negativeText,
            DialogInterface.OnClickListener negativeListener, int textColor) {
        this.negativeText = negativeText;
        this.negativeListener = negativeListener;
        this.negativeColor = textColor;
        return this;
    }

    /**
     * Constructs and styles the dialog, populating the inner view.
     *
     * @return the configured dialog (call {@code show()} on it yourself)
     */
    @SuppressWarnings("deprecation")
    public PlainDialog create() {
        final PlainDialog dialog = new PlainDialog(context);
        dialog.setCanceledOnTouchOutside(false);

        final CustomDialogView view = new CustomDialogView(context);

        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(new RoundRectDrawable(0xFFFFFFFF, 35));
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.addContentView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

        if (TextUtils.isEmpty(title)) {
            view.titleView.setVisibility(View.GONE);
        } else {
            view.titleView.setVisibility(View.VISIBLE);
            view.titleView.setText(title);
        }

        if (TextUtils.isEmpty(positiveText)) {
            view.rightButton.setVisibility(View.GONE);
        } else {
            view.rightButton.setVisibility(View.VISIBLE);
            view.rightButton.setText(positiveText);
            if (positiveColor != -1) {
                view.rightButton.setTextColor(positiveColor);
            }

            if (positiveListener != null) {
                view.rightButton.setOnClickListener(
                        new PositiveClickAdapter(this, dialog));
            }
        }

        if (TextUtils.isEmpty(negativeText)) {
            view.leftButton.setVisibility(View.GONE);
        } else {
            view.leftButton.setVisibility(View.VISIBLE);
            view.leftButton.setText(negativeText);
            if (negativeColor != -1) {
                view.leftButton.setTextColor(negativeColor);
            }

            if (negativeListener != null) {
                view.leftButton.setOnClickListener(
                        new NegativeClickAdapter(this, dialog));
            }
        }

        final boolean leftVisible = view.rightButton.getVisibility() == View.VISIBLE;
        final boolean rightVisible = view.leftButton.getVisibility() == View.VISIBLE;

        if (Build.VERSION.SDK_INT >= 16) {
            if (leftVisible && rightVisible) {
                view.rightButton.setBackground(
                        new RoundRectDrawable(0x00FEFEFE, 0, 0, 35, 0));

                view.leftButton.setBackground(
                        new RoundRectDrawable(0x00FEFEFE, 0, 0, 0, 35));
            } else {
                view.dividerView.setVisibility(View.GONE);

                if (leftVisible) {
                    view.rightButton.setBackground(
                            new RoundRectDrawable(0x00FEFEFE, 0, 0, 35, 35));
                } else if (rightVisible) {
                    view.leftButton.setBackground(
                            new RoundRectDrawable(0x00FEFEFE, 0, 0, 35, 35));
                }
            }
        }

        if (!TextUtils.isEmpty(message)) {
            view.messageView.setText(message);
            if (textSize > 0) {
                view.messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }

            if (gravity > 0) {
                view.messageView.setGravity(gravity);
            }

            if (scrollable) {
                view.messageView.setMovementMethod(
                        ScrollingMovementMethod.getInstance());
                view.messageView.setMaxLines(maxLines);
                view.messageView.setScrollbarFadingEnabled(false);
            }
        }

        if (cancelable != null) {
            dialog.setCancelable(cancelable);
        }

        applyWindowStyle(dialog);

        dialog.setContentView(view);
        return dialog;
    }

    private void applyWindowStyle(Dialog dialog) {
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context
                    .getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(displayMetrics);
            }

            WindowManager.LayoutParams p = w.getAttributes();
            float ratio = DisplayUtils.isTablet(context) ? 0.5f : 0.8f;
            p.width = (int) (displayMetrics.widthPixels * ratio);
            p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

            w.setAttributes(p);
        }
    }
}
