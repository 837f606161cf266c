/*
 * Shows a directory listing under a top bar that holds a back button, the current absolute path,
 * and an invisible copy of the back button that balances the bar so the path stays centered. A
 * FileBrowserAdapter started at the given root feeds the list. The item and up click listeners are
 * built with a reference to this view. openItem takes a list position and either reloads the
 * adapter with a directory and updates the path label, or passes a plain file to the registered
 * FileBrowserListener.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.ssl.vpn.common.LocaleResources;
import com.garsadex.ssl.vpn.common.ThemeColors;

import java.io.File;

/**
 * 文件/目录浏览器
 */
public class FileBrowserView extends LinearLayout {

    /**
     * Package-visible. It stays null until setOnBrowserListener is called, and while it is null
     * openItem ignores taps on plain files.
     */
    FileBrowserListener browserListener = null;
    private TextView mPathView = null;
    private ListView fileList = null;

    /**
     * The root passed to the constructor. openItem compares position 0 against it to recognise the
     * parent entry.
     */
    private File mRootDir = null;
    /**
     * 构造方法
     */
    public FileBrowserView(Context context, File rootDir) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundColor(ThemeColors.GRAY_LIGHT);
        this.mRootDir = rootDir;
        // Declared outside the try because the invisible spacer button below reuses the same icon.
        // If loading fails it stays null and the spacer gets no icon.
        BitmapDrawable dr = null;

        // ****** 顶部按钮,这里是定制的按钮外观 ******
        LinearLayout topframe = new LinearLayout(context);
        addView(topframe);
        topframe.setOrientation(LinearLayout.HORIZONTAL);
        topframe.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        topframe.setBackgroundColor(ThemeColors.GRAY_WHITE);
        // 上级目录
        Button upbtn = new TextButton(context, LocaleResources.resources.back);
        topframe.addView(upbtn);
        DisplayUtils.applyTextStyle(upbtn, false);
        // Zeroes only the left padding so the icon sits at the button's left edge. Top, right and
        // bottom padding are kept.
        upbtn.setPadding(0, upbtn.getPaddingTop(), upbtn.getPaddingRight(), upbtn.getPaddingBottom());
        try {
            Bitmap bm;
            bm = DisplayUtils.loadBitmap(context, "es_back48.png");
            dr = new BitmapDrawable(getResources(), bm);
            // 28 dp converted to pixels. The bounds are required because setCompoundDrawables,
            // unlike its WithIntrinsicBounds variant, draws nothing without them.
            int btnImageSize = DisplayUtils.dpToPx(28f);
            dr.setBounds(0, 0, btnImageSize, btnImageSize);
            upbtn.setCompoundDrawables(dr, null, null, null);
        } catch (Exception e) {
            // A failed load is only logged. The back button still works, with text only.
            Log.error("FileBrowserView", "Load PIC_BT_BACK failed", e);
        }
        upbtn.setOnClickListener(new FileBrowserUpClickListener(this));

        // 占位条
        TextView label = new TextView(context);
        topframe.addView(label);
        // This spacer and its twin below both have width 0 and weight 1, so they share the
        // leftover width equally and center the path label between the two buttons.
        label.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        label.setVisibility(View.INVISIBLE);

        // 路径
        mPathView = new TextView(context, null, android.R.attr.buttonStyle);
        topframe.addView(mPathView);
        DisplayUtils.applyTextStyle(mPathView, false);
        mPathView.setTextColor(Color.BLACK);
        mPathView.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Long paths are cut at the start so the deepest directory names stay visible. The width
        // is capped at 10 ems on a single line.
        mPathView.setEllipsize(TextUtils.TruncateAt.START);
        mPathView.setMaxEms(10);
        mPathView.setSingleLine();
        // Shows the root once here. Later path updates come only from openItem.
        showPath(mRootDir);

        // 占位条
        label = new TextView(context);
        topframe.addView(label);
        label.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        label.setVisibility(View.INVISIBLE);
        
        // 相同风格的按钮,不可见,仅用于占位
        Button rfbtn = new TextButton(context, LocaleResources.resources.back);
        topframe.addView(rfbtn);
        rfbtn.setVisibility(View.INVISIBLE);
        DisplayUtils.applyTextStyle(rfbtn, false);
        // Copies the real back button's padding and text so the invisible twin takes the same
        // width and the bar stays symmetric.
        rfbtn.setPadding(0, upbtn.getPaddingTop(), upbtn.getPaddingRight(), upbtn.getPaddingBottom());
        rfbtn.setCompoundDrawables(dr, null, null, null);

        // ****** 列表 ******
        OnItemClickListener onitemclick = new FileBrowserItemClickListener(this);
        FileBrowserAdapter adapter = new FileBrowserAdapter(this, context, mRootDir);
        LinearLayout.LayoutParams listlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        fileList = new ListView(context);
        // 分割线
        fileList.setDivider(new ColorDrawable(ThemeColors.GRAY_MEDIUM));
        fileList.setDividerHeight(1);
        fileList.setAdapter(adapter);
        fileList.setOnItemClickListener(onitemclick);
        addView(fileList, listlp);
    }

    public void setOnBrowserListener(FileBrowserListener listener){
        this.browserListener = listener;
    }

    /**
     * 根据Adapter中的位置来打开文件或目录,如果是目录,则会刷新列表为该目录的内容,并更新路径显示,
     * 如果是文件,则通知监听器,如果是根目录中的"../",则是刷新主目录
     *
     * @param position : 在FileList中的位置
     */
    void openItem(int position) {
        FileBrowserAdapter adapter = (FileBrowserAdapter) fileList.getAdapter();
        File file = (File) adapter.getItem(position);

        // Treats the root appearing at position 0 as the parent entry and reloads with the second
        // argument true instead of false. The root found at any other position falls through to
        // the ordinary directory branch.
        if (file.equals(mRootDir) && position == 0) { // 点击的是父目录
            adapter.loadDirectory(file, true); // 刷新列表
            this.showPath(file); // 显示路径
        } else if (file.isDirectory()) {
            adapter.loadDirectory(file, false); // 刷新列表
            this.showPath(file); // 显示路径
        } else if (browserListener != null) {
            browserListener.onFileSelected(file);
        }
    }

    /**
     * 显示当前路径信息.
     *
     * @param file : 当前文件目录
     */
    private void showPath(File file) {
        // Uses the absolute path, so a relative root is still displayed in full.
        String filepath = file.getAbsolutePath();
        mPathView.setText(filepath);
    }


}
