/*
 * Lists the entries of one directory, as accepted by a filter tied to the browser view, for
 * display in a list. Unless omitParent is set, position 0 is a synthetic ".." row for the parent
 * directory and every file position shifts by one. getCount, getItem, getEntryName and getIcon all
 * apply that same offset. Icons are decoded from assets on first use and cached in fields.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

class FileBrowserAdapter extends BaseAdapter {
    final FileBrowserView browser;
    private Context context;
    private Bitmap upBitmap = null;
    private Bitmap certBitmap = null;
    private Bitmap folderBitmap = null;
    private ArrayList files = new ArrayList();
    private FileFilter filter;
    private boolean omitParent;
    private File currentDir;

    public FileBrowserAdapter(FileBrowserView fileBrowserView, Context context, File file) {
        this.browser = fileBrowserView;
        this.filter = new FileBrowserFilter(this, fileBrowserView);
        this.context = context;
        // The starting directory is shown without a parent row.
        loadDirectory(file, true);
    }

    public void loadDirectory(File file, boolean omitParent) {
        this.currentDir = file;
        this.omitParent = omitParent;
        // listFiles returns null when the path is not a readable directory, and both that case and
        // an empty result leave the list empty.
        File[] listFiles = file.listFiles(this.filter);
        this.files.clear();
        if (listFiles != null && listFiles.length != 0) {
            this.files.addAll(Arrays.asList(listFiles));
        }
        notifyDataSetChanged();
    }

    private Bitmap decodeAsset(String name) throws IOException {
        InputStream in = this.context.getAssets().open(name);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * With the parent row shown, position 0 gets the up icon and position 3 maps to files index 2.
     * Directories get the folder icon and anything else gets the certificate icon. A failed decode
     * leaves the cache null, so the next call tries again.
     */
    private Bitmap getIcon(int i) {
        if (i <= 0 && !this.omitParent) {
            if (this.upBitmap == null) {
                try {
                    this.upBitmap = decodeAsset("es_upper48.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return this.upBitmap;
        }
        if (!this.omitParent) {
            i--;
        }
        if (((File) this.files.get(i)).isDirectory()) {
            if (this.folderBitmap == null) {
                try {
                    this.folderBitmap = decodeAsset("es_folder48.png");
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return this.folderBitmap;
        }
        if (this.certBitmap == null) {
            try {
                this.certBitmap = decodeAsset("es_cert48.png");
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        return this.certBitmap;
    }

    private String getEntryName(int i) {
        if (i <= 0 && !this.omitParent) {
            return new String("..");
        }
        if (!this.omitParent) {
            i--;
        }
        return ((File) this.files.get(i)).getName();
    }

    public int getCount() {
        int size = this.files.size();
        return !this.omitParent ? size + 1 : size;
    }

    /**
     * Position 0 of a list that shows the parent row yields the current directory's parent, which
     * is null at a filesystem root.
     */
    public Object getItem(int i) {
        if (i <= 0 && !this.omitParent) {
            return this.currentDir.getParentFile();
        }
        if (!this.omitParent) {
            i--;
        }
        return this.files.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override // android.widget.Adapter
    public View getView(int i, View view, ViewGroup viewGroup) {
        FileItemView fileItemView;
        if (view != null) {
            fileItemView = (FileItemView) view;
        } else {
            // A new row view receives the item at the position it is first created for, while
            // recycled rows are only rebound with an icon and a name.
            FileItemView fileItemView2 = new FileItemView(this, this.context, (File) getItem(i));
            fileItemView2.setOrientation(LinearLayout.HORIZONTAL);
            fileItemView = fileItemView2;
        }
        fileItemView.bind(getIcon(i), getEntryName(i));
        return fileItemView;
    }
}
