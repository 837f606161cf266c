package com.belvirex.hdcity.activity;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.belvirex.hdcity.util.AppUtils;
import com.belvirex.hdcity.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActiHelper {
    public static final int
            REQUEST_GET_IMAGE_FROM_GALLERY = 1,
            REQUEST_GET_IMAGE_FROM_CAMERA = 2,
            REQUEST_GET_VIDEO_FROM_GALLERY = 3,
            REQUEST_GET_VIDEO_FROM_CAMERA = 4,
            REQUEST_RECORD_VIDEO = 5;

    private int callbackId;
    private int imageMaxNum;
    private MainActivity mainActi;

    MainActiHelper(MainActivity mainActivity) {
        mainActi = mainActivity;
    }

    void pickPicture(int callbackId, final String from, final int maxNum) {
        this.callbackId = callbackId;
        imageMaxNum = maxNum > 1 ? maxNum : 1;
        mainActi.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if("camera".equals(from)){
                    if(!CommonUtils.requestPermission(Manifest.permission.CAMERA,"没有权限访问相机")) return;

                    File tempFile = getCameraCaptureTempFile();
                    if (tempFile == null) return;
                    Log.d("获取到的图片路径:", tempFile.getPath());
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if(CommonUtils.versionAfterN()){
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    Uri uri = CommonUtils.fileToUri(tempFile);
                    Log.d("获取到的图片Uri:", uri.getPath());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    mainActi.startActivityForResult(intent, REQUEST_GET_IMAGE_FROM_CAMERA);
                }else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    if (maxNum > 1 && Build.VERSION.SDK_INT >= 18)
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    mainActi.startActivityForResult(intent, REQUEST_GET_IMAGE_FROM_GALLERY);
                }
            }
        });
    }

    void pickVideo(int callbackId,final String from){
        Log.d("选择视屏 回调id", Integer.toString(callbackId));
        this.callbackId = callbackId;

        mainActi.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if("camera".equals(from)){
                    if(!CommonUtils.requestPermission(Manifest.permission.CAMERA,"没有权限访问相机")) return;

                    File tempFile = getCameraCaptureTempFile();
                    if (tempFile == null) return;
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    if(CommonUtils.versionAfterN()){
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, CommonUtils.fileToUri(tempFile));
                    mainActi.startActivityForResult(intent, REQUEST_GET_VIDEO_FROM_CAMERA);
                }else {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    mainActi.startActivityForResult(intent, REQUEST_GET_VIDEO_FROM_GALLERY);
                }
            }
        });
    }

    void deletePickedVideo(String path){
        if(path==null || !path.startsWith(AppUtils.getTempDir().getAbsolutePath())) return;

        (new File(path)).delete();
    }

    void recordVideo(final int callbackId){
        CommonUtils.requestPermission(Manifest.permission.CAMERA,"没有相机权限");
        CommonUtils.requestPermission(Manifest.permission.RECORD_AUDIO,"没有录音权限");

        this.callbackId = callbackId;
        mainActi.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String quality = AppUtils.getSysParam("video-quality");
                Intent intent = new Intent(mainActi, VideoActivity.class);
                intent.putExtra("quality", quality);
                mainActi.startActivityForResult(intent, REQUEST_RECORD_VIDEO);
            }
        });
    }

    void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("onActivityResult： ", Integer.toString(resultCode));
        if (resultCode != mainActi.RESULT_OK) {
            File file = getCameraCaptureTempFile();
            if(file!=null && file.exists()) file.delete();
            return;
        }

        switch (requestCode) {
            case REQUEST_GET_IMAGE_FROM_GALLERY:
                doGetPictureFromGallery(intent);
                break;
            case REQUEST_GET_IMAGE_FROM_CAMERA:
                doGetPictureFromCamera();
                break;
            case REQUEST_GET_VIDEO_FROM_CAMERA:
                doGetVideoFromCamera();
                break;
            case REQUEST_GET_VIDEO_FROM_GALLERY:
                doGetVideoFromGallery(intent);
                break;
            case REQUEST_RECORD_VIDEO:
                mainActi.runJs("js-record-video", callbackId);
                break;
        }
    }

    private void doGetPictureFromCamera() {
        Log.d("选择图片： ", "doGetPictureFromCamera");
        File file = getCameraCaptureTempFile();
        Bitmap bmp = null;
        if (file != null && file.exists()) {
            Log.d("选择图片: ", file.getPath());
            bmp = BitmapFactory.decodeFile(file.getPath());
            file.delete();
        }
        imgCallback(null, bmp);
    }

    private void doGetPictureFromGallery(final Intent intent) {
        Log.d("选择图片: ", "doGetPictureFromGallery");
        List<Uri> uris = new ArrayList<>();
        ClipData clip = Build.VERSION.SDK_INT >= 16 ? intent.getClipData() : null;
        if (clip != null) {
            int count = Math.min(clip.getItemCount(), imageMaxNum);
            for (int i = 0; i < count; i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
            imgCallback(uris);
            return;
        }

        Uri uri = intent.getData();
        if (uri != null) {
            Log.d("选择图片: ", uri.getPath());
            Bitmap img = null;
            if ((new File(uri.getPath())).isFile()) {
                img = BitmapFactory.decodeFile(uri.getPath());
                imgCallback(null, img);
                return;
            }
            try {
                imgCallback(uri, null);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Bitmap bitmap = (Bitmap) extras.get("data");
            imgCallback(null, bitmap);
        }
    }

    private void doGetVideoFromCamera() {
        AppUtils.d("选择视屏 " + "doGetVideoFromCamera");
        File file = getCameraCaptureTempFile();
        if (file == null || !file.exists()) return;
        AppUtils.d("选择视屏 " + "doGetVideoFromCamera:", file.getPath());

        if(!checkVideoDuration(file)){
            file.delete();
            return;
        }

        File newFile = new File(AppUtils.getTempDir(),System.currentTimeMillis()+".mp4");
        file.renameTo(newFile);
        videoCallback(newFile);
    }

    private void doGetVideoFromGallery(Intent intent) {
        AppUtils.d("选择视屏 " + "doGetVideoFromGallery");
        Uri uri = intent.getData();
        AppUtils.d("select video, uri = " + uri.getPath());
        String[] filePathColumn = {MediaStore.Video.Media.DATA};
        Cursor cursor = mainActi.getContentResolver().query(uri, filePathColumn, null, null, null);
        File videoFile;
        if (cursor != null) {
            cursor.moveToFirst();
            int colIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
            videoFile = new File(cursor.getString(colIndex));
            cursor.close();
        } else
            videoFile = new File(uri.getPath());

        if(!checkVideoDuration(videoFile)) return;

        AppUtils.d("file path = "+videoFile.getAbsolutePath());
        videoCallback(videoFile);
    }

    private void doGetVideoFromGallery_2(Intent intent) {
        Uri uri = intent.getData();
        String[] filePathColumn = {MediaStore.Video.Media.DATA};
        Cursor cursor = mainActi.getContentResolver().query(uri, filePathColumn, null, null, null);
        AppUtils.d("uri = " + uri.getPath());
        if (cursor == null) {
            CommonUtils.hint("cursor is null");
            return;
        }
        cursor.moveToFirst();
        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        File videoFile = new File(cursor.getString(columnIndex));
        AppUtils.d(videoFile.getAbsolutePath());
        cursor.close();

        if(!checkVideoDuration(videoFile)) return;

        videoCallback(videoFile);
    }

    private void imgCallback(final Uri uri, final Bitmap img) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                imgCallback(uri,img,0,1);
            }
        }).start();
    }

    private void imgCallback(final List<Uri> uris){
        if (uris.isEmpty()) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < uris.size(); i++) {
                    imgCallback(uris.get(i), null, i, uris.size());
                }
            }
        }).start();
    }

    private void imgCallback(Uri uri, Bitmap img, int idx, int count) {
        String base64 = null;
        int maxWH = AppUtils.parseInt(AppUtils.getSysParam("pick-image-max-width"), 1000);
        int maxSize = AppUtils.parseInt(AppUtils.getSysParam("pick-image-max-size"), 300) * 1000;
        try {
            if (img == null) {
                img = MediaStore.Images.Media.getBitmap(mainActi.getContentResolver(), uri);
            }
            base64 = CommonUtils.bitmapToBase64(img, maxWH, maxSize);
            img.recycle();
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        mainActi.runJsOnThread("js-pick-picture", callbackId, base64, idx, count);
    }

    private boolean checkVideoDuration(File videoFile){
        if(videoFile==null || !videoFile.isFile() || !videoFile.exists()){
            CommonUtils.hint("获取视频文件出错");
            return false;
        }

        int maxDuration = AppUtils.parseInt(AppUtils.getSysParam("pick-video-max-duration"), 15);
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoFile.getAbsolutePath());
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long duration = Long.parseLong(time) / 1000;
            if(duration > maxDuration){
                CommonUtils.hint("视频不能超过"+maxDuration+"秒，当前是"+duration+"秒");
                return false;
            }
        }catch (Exception ex){
            CommonUtils.hint("获取视频时长出错");
            AppUtils.logException(ex);
            return false;
        }
        return true;
    }

    private void videoCallback(File videoFile){
        String videoPath = videoFile.getAbsolutePath();
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,MediaStore.Images.Thumbnails.MINI_KIND);
        String base64 = CommonUtils.bitmapToBase64(thumbnail,300,40);
        mainActi.runJsOnThread("js-pick-video", callbackId, videoPath, base64);
    }

    private File getCameraCaptureTempFile() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return new File(AppUtils.getTempDir(), "camera_captrue_temp");
        } else {
            mainActi.showError("SD卡不可写");
            return null;
        }
    }
}
