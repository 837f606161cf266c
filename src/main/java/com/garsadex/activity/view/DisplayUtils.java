package com.garsadex.activity.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Screen metrics, dp/px conversion, text styles, dialog sizing and asset bitmaps shared by the
 * login views and dialogs, which build their whole UI in code.
 */
public class DisplayUtils {

    private static int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    private static int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    private static float density = Resources.getSystem().getDisplayMetrics().density;

    /** Re-reads the screen size and density, e.g. after a rotation. */
    public static void updateDisplay(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static int dpToPx(float dp) {
        return (int) (dp * density + 0.5f);
    }

    /** Tablets (large screens) show the login pages as dialogs instead of activities. */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Title text is larger than body text. */
    public static void applyTextStyle(TextView view, boolean title) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, title ? 20 : 16);
    }

    public static void applyActionBarTextAppearance(TextView view, boolean title) {
        view.setTextAppearance(view.getContext(), title
                ? android.R.style.TextAppearance_DeviceDefault_Widget_ActionBar_Title
                : android.R.style.TextAppearance_DeviceDefault_Widget_ActionBar_Menu);
    }

    public static int getDialogTheme(Context context) {
        return android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar;
    }

    public static void applyTheme(Activity activity) {
        activity.setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        updateDisplay(activity);
    }

    /** Sizes a dialog to 60% of a landscape screen's width or 90% of a portrait one. */
    public static void configureDialog(Context context, Dialog dialog) {
        updateDisplay(context);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (screenWidth * (screenWidth > screenHeight ? 0.6f : 0.9f));
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
    }

    /** Loads a bitmap from the app's assets; null when it is missing. */
    public static Bitmap loadAssetBitmap(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static Bitmap loadBitmap(Context context, String name) {
        return loadAssetBitmap(context, name);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** A solid rectangle of the colour with all corners rounded by radius dp. */
    public static Drawable roundedDrawable(int radius, int color) {
        return new RoundRectDrawable(color, dpToPx(radius));
    }

    /** A solid rectangle of the colour with the given 8 corner radii (as RoundRectShape takes them). */
    public static Drawable roundedDrawable(float[] corners, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
        drawable.getPaint().setColor(color);
        return drawable;
    }

    public static Drawable createBackgroundDrawable(int color) {
        return roundedDrawable(5, color);
    }
}
