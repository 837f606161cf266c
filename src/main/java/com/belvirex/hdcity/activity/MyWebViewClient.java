/*
 * Decides how WebView navigation is handled and reports page results back to MainActivity. Links
 * under the server URL or the app's assets stay in the WebView; other links go to the system as
 * ACTION_VIEW. When the main page finishes, MainActivity's loaded flag is set, which stops its
 * timeout, and a check script runs. A failure on the main page itself shows the error page. SSL
 * errors cancel the load.
 */
package com.belvirex.hdcity.activity;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvirex.hdcity.util.AppUtils;
import com.belvirex.hdcity.util.CommonUtils;

public class MyWebViewClient extends WebViewClient {
    private MainActivity mainActi;

    public MyWebViewClient(MainActivity mainActi) {
        this.mainActi = mainActi;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        AppUtils.d("url: %s", url);
        // 如果是服务器上的地址或自带的页面，则直接加载
        if (url.startsWith(AppUtils.getServerUrl()) || url.startsWith("file:///android_asset/")) {
            view.loadUrl(url);
        } else { // 其他的则通过系统应用打开
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mainActi.startActivity(intent);
            } catch (Exception e) {
                // Reached when no app can handle the link.
                mainActi.showError("打开程序失败：" + url);
            }
        }
        // Returning true stops the WebView's own navigation; in-app links were already loaded by
        // the loadUrl call above.
        return true;
    }

    public void onPageFinished(final WebView view, final String url) {
        Log.d("belvirex", "page finished: " + url);

        // Must equal getMainUrl exactly, matching isLoadedSuccess.
        if (url.equals(mainActi.getMainUrl())) {
            mainActi.setWebViewLoaded(true);
            mainActi.runJs("js-valid-main-page");
        } else if (url.startsWith(AppUtils.getAppProp("url-error"))) {
            // 到错误页面后就不能再回退
            view.clearHistory();
        }
        // The loading dialog closes for every finished page.
        CommonUtils.closeLoadingDialog();

        super.onPageFinished(view, url);
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        switch (errorCode) {
            case ERROR_HOST_LOOKUP:
                Log.d("belvirex", "ERROR_HOST_LOOKUP: " + description);
                // The message shown for a host-lookup failure is replaced with readable text.
                description = "找不到服务器地址";
                break;
            case ERROR_TIMEOUT:
                Log.d("belvirex", "ERROR_TIMEOUT: " + description);
                break;
            case ERROR_CONNECT:
                Log.d("belvirex", "ERROR_CONNECT: " + description);
                break;
            case ERROR_FILE_NOT_FOUND:
                Log.d("belvirex", "ERROR_FILE_NOT_FOUND: " + description);
                break;
            default:
                Log.d("belvirex", "errorCode = " + errorCode + ": " + description);
                break;
        }
        // Only a failure of the main page itself shows the error page; failing subresources are
        // only logged.
        if (failingUrl.equals(mainActi.getMainUrl())) {
            mainActi.pageError(description);
        }
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }
}
