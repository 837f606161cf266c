package com.belvirex.hdcity.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.belvirex.hdcity.service.BaiduLocationService;
import com.belvirex.hdcity.service.MessageService;
import com.belvirex.hdcity.util.AppUtils;
import com.belvirex.hdcity.util.CommonUtils;
import com.belvirex.hdcity.util.UpdateManager;

import java.io.File;

import org.apache.commons.text.StringEscapeUtils;

public class JsClient {
    private String TAG = "JsClient";
    private MainActivity mainActivity;
    private UpdateManager updateMgr;
    private VideoHelper videoHelper;

    public JsClient(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        videoHelper = VideoHelper.getInstance();
    }

    @JavascriptInterface
    public void webReady(String userToken) {
        if (userToken==null || userToken.equals("")) {
            return;
        }

        AppUtils.setUserToken(userToken);
        AppUtils.d("web ready: userToken = %s",userToken);
        Log.d(TAG,"webReady");
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppUtils.initPermissions();
                AppUtils.startServices();
                mainActivity.processNotiMsg(mainActivity.getIntent());
            }
        });
    }

    @JavascriptInterface
    public void reload() {
        Log.d(TAG,"reload");
        mainActivity.checkJsVersionAndLoadUrl();
    }

    @JavascriptInterface
    public void startCheckingMsg(String userToken) {
        Log.d(TAG,"startCheckingMsg");
        AppUtils.setUserToken(userToken);
        mainActivity.startService(new Intent(mainActivity, MessageService.class));
    }

    @JavascriptInterface
    public void stopCheckingMsg() {
        MessageService.stopCheckingMsg(null);
    }

    @JavascriptInterface
    public boolean isCheckingMsg() {
        return MessageService.isInChecking();
    }

    @JavascriptInterface
    public void clearAllNotis(){
        Log.d(TAG,"clearAllNotis");
        AppUtils.cancelAllNotis();
    }

    @JavascriptInterface
    public void pickPicture(final int callbackId, final String from, final int maxNum) {
        Log.d("相机调用","pickPicture");
        mainActivity.pickPicture(callbackId, from, maxNum);
    }

    @JavascriptInterface
    public void pickVideo(final int callbackId,final String from){
        Log.d("相机调用","pickVideo");
        mainActivity.pickVideo(callbackId, from);
    }

    @JavascriptInterface
    public void deletePickedVideo(String path){
        mainActivity.deletePickedVideo(path);
    }

    @JavascriptInterface
    public void compressVideo(final int callbackId, final String path){
        new Thread(){
            @Override
            public void run() {
                String base64 =  CommonUtils.compressVideoToBase64(path,callbackId);
                mainActivity.runJsOnThread("js-compress-video", callbackId, base64);
            }
        }.start();
    }

    @JavascriptInterface
    public void playVideo(String path){
        if(path==null) return;

        File videoFile;
        if(path.startsWith("/")) videoFile = new File(path);
        else videoFile = AppUtils.getDataDir(path);

        CommonUtils.playVideo(videoFile);
    }

    @JavascriptInterface
    public void recordVideo(final int callbackId){
        mainActivity.recordVideo(callbackId);
    }

    @JavascriptInterface
    public void deleteVideo(String savePath){
        videoHelper.deleteVideo(savePath);
    }

    @JavascriptInterface
    public String getAllVideos(){
        return videoHelper.getAllVideos();
    }

    @JavascriptInterface
    public String getVideoInfo(String savePath){
        return videoHelper.getCfg(savePath);
    }

    @JavascriptInterface
    public String uploadVideo(int callbackId, String savePath, String fetchUrl){
        try {
            videoHelper.upload(callbackId,savePath, fetchUrl);
            return null;
        }catch (Exception ex){
            return ex.getMessage();
        }
    }

    @JavascriptInterface
    public void stopUploadVideo(){
        videoHelper.stopUpload();
    }

    @JavascriptInterface
    public void updateVideoInfo(String id, boolean uploaded, String videoId){
        videoHelper.updateCfg(id,uploaded,videoId);
    }

    @JavascriptInterface
    public void getLocation(final int callbackId) {
        new Thread(){
            @Override
            public void run() {
                Object[] res  = CommonUtils.getCurLocation();
                mainActivity.runJsOnThread("js-get-location", callbackId, res[0],res[1],
                        StringEscapeUtils.escapeEcmaScript(res[2].toString()),
                        StringEscapeUtils.escapeEcmaScript(res[3].toString()) );
            }
        }.start();
    }

    @JavascriptInterface
    public boolean isUpdatingLocationActive() {
        return AppUtils.isUpdatingLocationActive();
    }

    @JavascriptInterface
    public boolean toggleUpdatingLocation() {
        final boolean active = !isUpdatingLocationActive();
        AppUtils.setSysConfig("updating-location", active);
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mainActivity, BaiduLocationService.class);
                if (active) mainActivity.startService(intent);
                else mainActivity.stopService(intent);
            }
        });
        return active;
    }

    @JavascriptInterface
    public void hide() {
        mainActivity.finish();
    }

    @JavascriptInterface
    public void exit(){
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mainActivity.finish();
            }
        });
    }

    @JavascriptInterface
    public void logout(){
        AppUtils.stopServices();
        AppUtils.setUserToken(null);
    }

    @JavascriptInterface
    public String getUserToken(){
        return AppUtils.getUserToken();
    }

    @JavascriptInterface
    public String getType() {
        return "Android";
    }

    @JavascriptInterface
    public String getDeviceToken() {
        return AppUtils.getDeviceToken();
    }

    @JavascriptInterface
    public void shareTo(String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        mainActivity.startActivity(Intent.createChooser(sendIntent, "分享到："));
    }

    @JavascriptInterface
    public void actionView(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mainActivity.startActivity(intent);
        } catch (Exception e) {
            mainActivity.showError("打开程序失败：" + url);
        }
    }

    @JavascriptInterface
    public String getVersion(){
        PackageInfo info = AppUtils.getPackageInfo();
        return (info==null)?null:info.versionName;
    }

    @JavascriptInterface
    public void update(String apkName) {
        if(updateMgr==null){
            updateMgr = new UpdateManager(mainActivity);
        }
        updateMgr.doUpdate(apkName);
    }

    @JavascriptInterface
    public String getBaseUrl(){
        return AppUtils.getAppProp("url-base");
    }

    @JavascriptInterface
    public String getServerUrl() {
        return AppUtils.getServerUrl();
    }

    @JavascriptInterface
    public void setServerUrl(String url) {
        AppUtils.setSysConfig("server-url", url);
        AppUtils.setSysConfig("js-version", null);
        AppUtils.setUserToken(null);
        mainActivity.checkJsVersionAndLoadUrl();
    }

    @JavascriptInterface
    public String getDeviceModel(){
        return Build.BRAND + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * 首页加载出错
     */
    @JavascriptInterface
    public void _mainPageError() {
        mainActivity.pageError("首页加载出错");
    }

    @JavascriptInterface
    public void hint(final String msg) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mainActivity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @JavascriptInterface
    public void alert(final String msg) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mainActivity)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }
}
