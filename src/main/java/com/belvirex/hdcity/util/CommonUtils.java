/*
 * Static helpers for media encoding, file reading, location lookup, runtime permissions and a
 * shared loading dialog. Images are scaled and re-encoded as JPEG until they fit a size cap, and
 * videos over a size threshold are re-encoded with ffmpeg; both end up as Base64 strings. UI work
 * is posted through the main activity from AppUtils.getMainActi, and most helpers that need it
 * return early when it is null. Permission helpers report whether a permission was already held,
 * and the user's answer arrives later in the activity. The loading dialog is reference-counted
 * under one lock so that nested show and close calls pair up.
 */
package com.belvirex.hdcity.util;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.belvirex.hdcity.activity.MainActivity;
import com.belvirex.hdcity.service.BaiduLocationService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.tordaria.ffmpeg.FFmpegNativeBridge;

public class CommonUtils {

    /**
     * Request code passed with the storage permission requests, for both the runtime dialog and
     * the all-files settings screen.
     */
    private static final int REQUEST_CODE = 1024;
    private static ProgressDialog loadingDialog;  //加载等待框
    /**
     * Number of showLoadingDialog calls not yet matched by closeLoadingDialog; the dialog is
     * dismissed only when this returns to zero.
     */
    private static int loadingDialogCount = 0;
    /**
     * Guards both loadingDialog and loadingDialogCount, which are touched from the caller's
     * thread, the timer thread and the UI thread.
     */
    private static Object loadingDialogLock = new Object();

    /**
     * Returns JPEG bytes no longer than maxLengthKB where quality allows, and no side longer than
     * maxWidthHeight; values of zero or below fall back to 1000 px and 300 KB.
     */
    public static ByteArrayOutputStream compressImageToStream(Bitmap image, int maxWidthHeight, int maxLengthKB) {
        if (maxWidthHeight <= 0) maxWidthHeight = 1000;
        if (maxLengthKB <= 0) maxLengthKB = 300;  // 指定压缩后的大小
        // Scales so the longer side equals the limit and keeps the aspect ratio, e.g. 2000x1000
        // with a limit of 1000 gives 1000x(1000*1000/2000) = 1000x500.
        if (image.getWidth() > maxWidthHeight || image.getHeight() > maxWidthHeight) {  // 缩小图片的尺寸
            int width = maxWidthHeight;
            int height = maxWidthHeight;
            if (image.getWidth() > image.getHeight()) height = width * image.getHeight() / image.getWidth();
            else width = height * image.getWidth() / image.getHeight();
            image = Bitmap.createScaledBitmap(image, width, height, true);
        }

        int quality = 100;  // 图片质量

        // Bitmaps holding more than 1,440,000 bytes of pixels (600x600 at 4 bytes per pixel) start
        // at quality 95 instead of 100.
        if (image.getByteCount() > 1440000) quality = 95;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);  // 压缩到输出流

        // 循环判断图片输出流的大小，如果大于指定大小，则继续压缩
        maxLengthKB = maxLengthKB * 1024;
        // Each pass drops quality by 5 and re-encodes into a fresh stream, so the result holds a
        // single image; it stops at quality 0 even if still too large, e.g. 100, 95, ... 0 is at
        // most 20 re-encodes.
        while (baos.size() > maxLengthKB && quality > 0) {
            quality -= 5;
            baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }

        return baos;
    }

    /**
     * Base64 of the compressed JPEG, with line breaks added by Base64.DEFAULT.
     */
    public static String bitmapToBase64(Bitmap bitmap, int maxWidthHeight, int maxLengthKB) {
        ByteArrayOutputStream baos = compressImageToStream(bitmap, maxWidthHeight, maxLengthKB);

        String base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

        try {
            baos.close();
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        return base64;
    }

    /**
     * Returns the video as Base64, re-encoding it first when it exceeds 3072000 bytes, or null
     * when the file is missing; callbackId tags the progress messages sent to the page.
     */
    public static String compressVideoToBase64(String file, final int callbackId) {
        File originalFile = new File(file);
        AppUtils.d("compress file: " + file);
        if (!originalFile.exists()) return null;

        long originalFileLen = originalFile.length();
        if (originalFileLen <= 3072000) return fileToBase64(originalFile);  // file's size less than 3M, don't need compression

        // Video bitrate in kbit/s comes from the system parameter pick-video-bitrate, defaulting
        // to 1200 when it is absent or does not parse.
        int pickVideoBitrate = AppUtils.parseInt(AppUtils.getSysParam("pick-video-bitrate"), 1200);
        final File outputFile = new File(AppUtils.getTempDir(), System.currentTimeMillis() + ".mp4");
        // The output is assumed to be about a tenth of the input for progress only; since the
        // input is over 3072000 bytes this divisor is never zero.
        final long guessOutputLen = originalFileLen / 10;

        AppUtils.d("output = " + outputFile.getAbsolutePath());
        AppUtils.d("orginal file len = " + new File(file).length());

        Thread updateProgressThread = new Thread() {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    // Progress is the output size against that guess, e.g. a 40,000,000 byte input
                    // gives a guess of 4,000,000, and 2,000,000 bytes written gives 50; values of
                    // 100 or more are not sent.
                    int progress = (int)(outputFile.length() * 100 / guessOutputLen);
                    if (progress < 100) AppUtils.runJsOnThread("js-update-progress", callbackId, progress);
                    SystemClock.sleep(1000);
                }
            }
        };
        updateProgressThread.start();

        // Scales to 640 px high with an even width keeping the aspect ratio, encodes H.264 and AAC
        // with the superfast preset, and overwrites any existing output because of -y.
        FFmpegNativeBridge.runCommand(new String[]{
                "ffmpeg", "-i", file,
                "-y",
                "-c:v", "libx264",
                "-c:a", "aac",
                "-vf", "scale=-2:640", "-preset", "superfast",
                "-b:v", pickVideoBitrate + "k",  // video bitrate
                "-b:a", "96k",  // audio bitrate
                outputFile.getAbsolutePath()
        });

        // SystemClock.sleep ignores the interrupt but keeps the flag set, so the progress loop
        // stops at its next check, up to a second later.
        updateProgressThread.interrupt();

        AppUtils.d("compress file len = " + new File(outputFile.getAbsolutePath()).length());

        // Null when ffmpeg produced no output file; the temp output is deleted whether or not
        // encoding succeeded.
        String videoBase64 = fileToBase64(outputFile);

        outputFile.delete();

        return videoBase64;
    }

    /**
     * Opens the file in an external video player on the UI thread; does nothing when there is no
     * main activity.
     */
    public static void playVideo(final File file) {
        final MainActivity mainActi = AppUtils.getMainActi();
        if (mainActi == null) return;

        mainActi.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // From Android 7.0 the data is a FileProvider content URI, and the viewer needs
                // this flag to read it.
                if (versionAfterN())  intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(fileToUri(file), "video/*");
                try {
                    mainActi.startActivity(intent);
                } catch (Exception ex) {
                    mainActi.showError("打开视频失败");
                    AppUtils.logException(ex);
                }
            }
        });
    }

    /**
     * Reads the whole file with the platform default charset; returns null for a directory, a
     * missing file or any read error.
     */
    public static String readStringFromFile(File file) {
        if (file.isDirectory() || !file.exists()) return null;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file))) {
            StringBuilder sb = new StringBuilder();
            char[] buff = new char[4096];
            int len;
            while ((len = reader.read(buff)) != -1) {
                sb.append(buff, 0, len);
            }
            return sb.toString();
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return null;
        }
    }

    public static String readStringFromFile(String file) {
        return readStringFromFile(new File(file));
    }

    /**
     * Decodes the stream as UTF-8 until end of input and leaves closing it to the caller; returns
     * null on a read error.
     */
    public static String inputStreamToString(InputStream input) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStreamReader in = new InputStreamReader(input, "utf-8");
            char[] buf = new char[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                sb.append(buf, 0, len);
            }
            return sb.toString();
        } catch (Exception ex) {
            AppUtils.logException(ex);
            return null;
        }
    }

    /**
     * Loads the whole file into memory before encoding, so memory use grows with file size;
     * returns null when the file is null, missing or unreadable.
     */
    public static String fileToBase64(File file) {
        if (file == null || !file.exists()) return null;

        String base64 = null;
        try {
            byte[] fileBuff = FileUtils.readFileToByteArray(file);
            base64 = Base64.encodeToString(fileBuff, Base64.DEFAULT);
        } catch (Exception ex) {
            AppUtils.logException(ex);
        }

        return base64;
    }

    /**
     * Returns {longitude, latitude, address text, location description}, or zeros with a failure
     * message when location updates are off or no fix arrives.
     */
    public static Object[] getCurLocation() {
        if (!AppUtils.isUpdatingLocationActive()) return new Object[]{0, 0, "无法获取位置信息", ""};

        int waitCount = 0;
        BaiduLocationService.requestLocation();
        BDLocation location;
        // Polls every 500 ms and gives up once waitCount passes 120, so it waits about a minute
        // and blocks the calling thread meanwhile.
        while ((location = BaiduLocationService.getLastLocation()) == null) {
            SystemClock.sleep(500);
            waitCount++;
            if (waitCount > 2 * 60) return new Object[]{0, 0,"无法获取位置信息",""};
        }

        Address address = location.getAddress();
        String addressStr = address.district + address.street + address.streetNumber;
        String locationDescribe = location.getLocationDescribe();
        // A leading 在 is removed, so the description reads as a bare place name.
        if (locationDescribe != null && locationDescribe.startsWith("在")) locationDescribe = locationDescribe.substring(1);
        return new Object[]{location.getLongitude(), location.getLatitude(), addressStr, locationDescribe};
    }

    public static double gps2m(BDLocation gpsStart, BDLocation gpsEnd) {
        return gps2m(gpsStart.getLatitude(), gpsStart.getLongitude(), gpsEnd.getLatitude(), gpsEnd.getLongitude());
    }

    /**
     * Great-circle distance in metres by the haversine formula with an Earth radius of 6378137 m,
     * rounded to 4 decimals, e.g. 123.456789 becomes round(1234567.89)/10000 = 123.4568.
     */
    public static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        double distance = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2),2) + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2),2)));
        double earthRadius = 6378137;
        distance = distance * earthRadius;
        return Math.round(distance * 10000) / 10000.0;
    }

    /**
     * A new formatter on each call means callers on different threads never share one; Locale.US
     * keeps digits and names in a fixed form.
     */
    public static String formatDate(Date time, String formatStr) {
        return new SimpleDateFormat(formatStr, Locale.US).format(time);
    }

    public static String formatDate(Date time) {
        return formatDate(time, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Interruption is swallowed, so the caller cannot tell whether the full time elapsed.
     */
    public static void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception ex) {

        }
    }

    /**
     * Drops the runnable when there is no main activity, so callers must not rely on it running.
     */
    public static void runOnUiThread(Runnable runnable) {
        MainActivity mainActi = AppUtils.getMainActi();
        if (mainActi == null) return;

        try {
            mainActi.runOnUiThread(runnable);
        } catch (Exception ex) {

        }
    }

    public static Uri pathToUri(String path) {
        File file = new File(path);
        return fileToUri(file);
    }

    /**
     * On Android 7.0 and later returns a content URI through the FileProvider with this authority,
     * which must match the provider declared for the app; earlier releases get a plain file URI.
     */
    public static Uri fileToUri(File file) {
        Uri fileUri;

        if (versionAfterN()) {
            String Path = "com.belvirex.hdcity.fileProvider";
            Log.d("文件路径Path: ", Path);
            Log.d("文件路径File: ", file.getPath());
            fileUri = FileProvider.getUriForFile(AppUtils.getContext(), Path, file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    /**
     * Returns true when the permission is already held or the release is below 6.0; otherwise
     * shows the reason as a toast, asks with request code 1 and returns false before the user
     * answers.
     */
    public static boolean requestPermission(String permission, String reason) {
        boolean ok = true;
        MainActivity mainActi = AppUtils.getMainActi();
        if (mainActi == null) return false;

        if (versionAfterM() && mainActi.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            ok = false;
            if (reason != null && !reason.isEmpty()) CommonUtils.hint(reason);

            mainActi.requestPermissions(new String[]{permission}, 1);
        }

        return ok;
    }

    public static void initRequestPermissions() {
        //申请存储权限
        requestPermissionsStorage();
    }
    /**
     * On Android 10 and later, background location is asked for only after fine location is
     * already held, so a first call asks only for fine location; the result reflects fine location
     * alone.
     */
    public static boolean requestPermissionLocation() {
        if (AppUtils.getMainActi() == null) return false;

        boolean ok = true;

        if (versionAfterR()) {
            ok = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, "请授予定位权限");
            if (ok) requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION,"请授予后台定位权限");
        } else if (versionAfterQ()) {
            ok = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, "请授予定位权限");
            if (ok) requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION,"请授予后台定位权限");
        } else {
            ok = requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, "请授予定位权限");
        }
        return ok;
    }

    //申请存储权限
    public static void requestPermissionsStorage() {
        Log.d("请求存储权限", "requestPermissionsStorage");

        MainActivity mainActivity = AppUtils.getMainActi();
        if (versionAfterR()) {//Android 11 sdk>=30
            //判断是否有所有文件访问权限
            if (Environment.isExternalStorageManager()) {
                Log.d("请求存储权限","> R && Environment.isExternalStorageManager()");
            } else {
                Log.d("请求存储权限","> R && not permission");
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + AppUtils.getContext().getPackageName());
                intent.setData(uri);
                mainActivity.startActivityForResult(intent, REQUEST_CODE);
            }
        } else if(versionAfterM()) {//sdk>=23 &&sdk<30 // Android 6.0
            boolean b1 = ActivityCompat.checkSelfPermission(AppUtils.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean b2 = ContextCompat.checkSelfPermission(AppUtils.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            if (b1 && b2) {
                Log.d("请求存储权限","> M ");
            } else {
                Log.d("请求存储权限","> M && not permission");
                ActivityCompat.requestPermissions(mainActivity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, REQUEST_CODE);
            }
        }



        requestPermissionNotification();
    }

    // 获取通知栏权限
    public static void requestPermissionNotification() {
        Log.d("获取通知栏权限", "requestPermissionNotification");

        requestPermission(Manifest.permission.ACCESS_NOTIFICATION_POLICY, "请授权通知栏权限");
    }

    /**
     * Asks in one batch for only the permissions not yet granted, so nothing is shown when all are
     * held or the array is empty.
     */
    public static void requestPermissions(String[] permissions) {
        if (permissions == null) return;

        MainActivity mainActi = AppUtils.getMainActi();
        if (mainActi == null) return;

        if (versionAfterM()) {
            List<String> permissionList = new ArrayList<String>();
            for (String permission : permissions) {
                if (mainActi.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) permissionList.add(permission);
            }

            if (!permissionList.isEmpty()) {
                mainActi.requestPermissions(permissionList.toArray(new String[]{}), 1);
            }
        }
    }
    /**
     * The versionAfter helpers are true on the named release and every later one, since they
     * compare with >=.
     */
    public static boolean versionAfterN() {
        int version = Build.VERSION.SDK_INT;
        return version >= Build.VERSION_CODES.N;  // Android 7.0
    }

    public static boolean versionAfterM() {
        int version = Build.VERSION.SDK_INT;
        return version >= Build.VERSION_CODES.M;  // Android 6.0
    }

    public static boolean versionAfterR() {
        int version = Build.VERSION.SDK_INT;
        return version >= Build.VERSION_CODES.R;  // Android 11
    }

    public static boolean versionAfterQ() {
        int version = Build.VERSION.SDK_INT;
        return version >= Build.VERSION_CODES.Q;  // Android 10
    }

    /**
     * Shows a long toast on the UI thread; silently dropped when there is no main activity.
     */
    public static void hint(final String message) {
        final MainActivity mainActi = AppUtils.getMainActi();
        if (mainActi == null) return;

        mainActi.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mainActi, message, Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * The count goes up at once, but the dialog appears only after delay ms and only if some
     * caller still wants it, so a close within the delay prevents it from ever showing.
     */
    public static void showLoadingDialog(final String msg, long delay) {
        synchronized (loadingDialogLock) {
            loadingDialogCount++;
        }
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the one-shot task ends the timer's thread once this run
                // finishes.
                timer.cancel();
                CommonUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (loadingDialogLock) {
                            if (loadingDialog == null && loadingDialogCount > 0) {
                                loadingDialog = ProgressDialog.show(AppUtils.getContext(), "", msg, true);
                                loadingDialog.setCanceledOnTouchOutside(false);
                            }
                        }
                    }
                });

                final long start = System.currentTimeMillis();
                new Thread() {
                    @Override
                    public void run() {
                        // Loops in 1 s steps until more than 8000 ms have passed, then makes the
                        // dialog cancelable so the user can dismiss it if nobody closes it.
                        do {
                            SystemClock.sleep(1000);
                        } while (System.currentTimeMillis() - start <= 8000);
                        CommonUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (loadingDialogLock) {
                                    if (loadingDialog != null) loadingDialog.setCancelable(true);
                                }
                            }
                        });
                    }
                }.start();
            }
        }, delay);
    }

    /**
     * Pairs with showLoadingDialog: with two shows, the first close leaves the count at 1 and the
     * dialog up, and the second brings it to 0 and dismisses it.
     */
    public static void closeLoadingDialog() {
        synchronized (loadingDialogLock) {
            loadingDialogCount--;
            if (loadingDialog != null && loadingDialogCount == 0) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }
}
