package com.garsadex.sso.web;

import android.webkit.JavascriptInterface;

import com.garsadex.bugreport.easyapp.logger.Log;

public class SSOJavaScriptBridge {

    private WebPageEventListener mEventListener;

    public static final String SSO_JS_BRIDGE_NAME = "garsadexSsoJs";
    private static final String TAG = "SSO-SSOJavaScriptBridge";

    public void setWebPageEventListener(WebPageEventListener listener) {
        mEventListener = listener;
    }

    @JavascriptInterface
    public void notifyHtmlHierarchyChange() {
        Log.debug(TAG, "notifyHtmlHierarchyChange...");
        if(mEventListener != null)
            mEventListener.onHtmlHierarchyChange();
    }

    @JavascriptInterface
    public void notifyHtmlHierarchyStart(String token) {
        Log.debug(TAG, "notifyHtmlHierarchyStart...token=" + token);
        if(mEventListener != null)
            mEventListener.onHtmlHierarchyStart(token);
    }

    @JavascriptInterface
    public void notifyHtmlHierarchy(String token, String data) {
        Log.debug(TAG, "notifyHtmlHierarchy ...token=" + token
                + " datalen:" + data.length() + " HtmlHierarchy->\n" + data);
        if(mEventListener != null)
            mEventListener.onHtmlHierarchy(token, data);
    }

    @JavascriptInterface
    public void notifyHtmlHierarchyEnd(String token) {
        Log.debug(TAG, "notifyHtmlHierarchyEnd...token=" + token);
        if(mEventListener != null)
            mEventListener.onHtmlHierarchyEnd(token);
    }

    @JavascriptInterface
    public void notifyDataChange(String codeId, String initCodeId, String id, String tag, String type, String value) {
        Log.debug(TAG, "notifyDataChange...codeId=" + codeId + " initCodeId=" + initCodeId + " id=" + id + " tag=" + tag + " type=" + type);
        if(mEventListener != null)
            mEventListener.onDataChange(codeId, initCodeId, id, tag, type, value);
    }

    @JavascriptInterface
    public void print(String msg) {
        Log.info(TAG, "[SSO][JS] print:" + msg);
    }

}
