/*
 * Downloads the app's APK from the server into the external download directory while showing a
 * cancelable progress dialog, then starts the system installer. doUpdate shows the dialog and
 * hands the download to a background thread; the dialog's cancel button sets a flag that the
 * download loop checks before each read. A cancelled download is never installed, and the dialog
 * is dismissed whether the download ends, is cancelled or fails.
 */
package com.belvirex.hdcity.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.belvirex.hdcity.R;
import com.belvirex.hdcity.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {

    /**
     * Written by the cancel button on the UI thread and read by the download thread, hence
     * volatile.
     */
    private volatile boolean cancelUpdate = false;

    private MainActivity mainActivity;
    private ProgressBar progressBar;
    private Dialog downloadDialog;

    public UpdateManager(MainActivity mainActi) {
        mainActivity = mainActi;
    }

    /**
     * createDownloadDialog shows a dialog, which Android requires on the UI thread, so doUpdate
     * should be called from there; it fails early with a message when external storage is not
     * mounted.
     */
    public void doUpdate(final String apkName) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mainActivity.showError("更新失败：内存卡不可用");
            return;
        }

        cancelUpdate = false;
        createDownloadDialog();

        new Thread() {
            public void run() {
                download(apkName);
            }
        }.start();
    }

    private void download(String apkName) {
        if (apkName == null || apkName.isEmpty()) {
            // A missing name falls back to the current time in milliseconds with an .apk suffix.
            apkName = System.currentTimeMillis() + ".apk";
        }

        // The current time is appended as a query string so each update request has a distinct
        // URL.
        String urlPath = AppUtils.getServerUrl() + AppUtils.getAppProp("url-download-apk") + "?" + System.currentTimeMillis();

        File file = new File(Environment.getExternalStorageDirectory() + "/download", apkName);
        // mkdir creates only the last directory level, so this relies on the external storage root
        // existing.
        if (!file.getParentFile().exists()) file.getParentFile().mkdir();

        try {
            URL url = new URL(urlPath);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            int length = conn.getContentLength();
            try (InputStream is = conn.getInputStream();
                 FileOutputStream fos = new FileOutputStream(file)) {
                int count = 0;
                byte[] buffer = new byte[1024];
                while (!cancelUpdate) {
                    int numRead = is.read(buffer);
                    if (numRead <= 0) {
                        break;
                    }
                    count += numRead;
                    // Percent of the reported length, e.g. 500,000 of 2,000,000 bytes gives 25.
                    int progress = (int) (((float) count / length) * 100);
                    progressBar.setProgress(progress);
                    fos.write(buffer, 0, numRead);
                }
            }

            downloadDialog.dismiss();

            // After a cancel the partly written file stays on disk but is not installed.
            if (!cancelUpdate) installApk(file);
        } catch(Exception ex){
            AppUtils.logException(ex);
            downloadDialog.dismiss();
            mainActivity.showError("更新失败：" + ex.getMessage());
        }
    }

    private void createDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle("正在更新...");

        final LayoutInflater inflater = LayoutInflater.from(mainActivity);
        View v = inflater.inflate(R.layout.download, null);
        progressBar = v.findViewById(R.id.progressBar1);
        builder.setView(v);

        builder.setNegativeButton("取消更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelUpdate = true;
            }
        });
        downloadDialog = builder.create();
        downloadDialog.show();
    }

    /**
     * Opens the package installer on the APK; from Android 7.0 the URI comes from the FileProvider
     * and needs the read grant flag.
     */
    private void installApk(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (CommonUtils.versionAfterN()) intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setDataAndType(CommonUtils.fileToUri(file), "application/vnd.android.package-archive");

        mainActivity.startActivity(intent);
    }
}
