package com.garsadex.sso.web;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.classloaderhook.ReflectionHelper;
import com.garsadex.sso.SsoControl;
import com.garsadex.sso.SsoItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class WebUtils {
    public static String optStringOr(JSONObject json, String field, String defVal) {
        String value = json.optString(field);
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        return defVal;
    }

    public static String joinKey(String urlHash, String key) {
        return String.format(Locale.getDefault(), "%s@%s", urlHash, key);
    }

    public static String getKeySuffix(String key) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }

        int index = key.indexOf("@");
        if (index >= 0) {
            return key.substring(index + 1);
        }

        return key;
    }

    public static boolean isSameUrl(String url1, String url2) {
        url1 = normalizeUrl(url1);
        url2 = normalizeUrl(url2);
        if (TextUtils.isEmpty(url1) || TextUtils.isEmpty(url2)) {
            return false;
        }
        return url1.equalsIgnoreCase(url2);
    }

    public static String toLowerSafe(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        return text.toLowerCase(Locale.CHINA);
    }

    public static boolean postToWebViewThread(WebView webView, Runnable runnable) {
        if(webView == null || runnable == null) {
            return false;
        }

        Looper looper = null;
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                looper = (Looper) ReflectionHelper.getFieldValue(WebView.class.getName(), "mWebViewThread", webView);
            } catch (Exception e) {
                Log.warn("SSO-SSOUtils", "get webView looper failed!", e);
            }
        } else {// 4.3以前直接使用主线程
            looper = Looper.getMainLooper();
        }

        if (looper == null) {
            return false;
        }

        if (looper == Looper.myLooper()) {
            runnable.run();
            return true;
        }

        return new Handler(looper).post(runnable);
    }

    public static String escapeForJs(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        StringBuilder result = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            switch (ch) {
                case '"':
                case '/':
                case '\\':
                case '\'':
                    // Escape any ambiguous characters.
                    result.append('\\');
            }
            result.append(ch);
        }
        return result.toString();
    }

    public static SsoControl findMatchingRule(ArrayList<SsoItem> ruleArray, WebElement data, String testKey) {
        for (SsoItem ruleData : ruleArray) {
            if (ruleData == null || !ruleData.hasItems() || !ruleData.hasFinishedControl()) {
                continue;
            }

            ArrayList<SsoControl> ruleVector = ruleData.getItems();
            if (ruleVector == null || ruleVector.size() == 0) {
                continue;
            }

            for (SsoControl rule : ruleVector) {
                if (rule == null || !rule.isFinished()) {
                    continue;
                }

                if (rule.matchesWebElement(data, testKey)) {
                    return rule;
                }
            }
        }

        return null;
    }

    /**
     * 构造函数调用
     */
    public static String buildFunctionCall(String functionName, Object[] args) {
        return functionName + "(" + (args != null ? TextUtils.join(",", args) : "") + ")";
    }

    /**
     * 检查一个string里面是否匹配到字符串任意一个char
     *
     * @return 如果匹配到返回索引index
     */
    public static int indexOfAny(String string, String searchChars, int startPos, int endPos) {
        for (int index = startPos; index < endPos; index++) {
            if (searchChars.indexOf(string.charAt(index)) != -1) {
                return index;
            }
        }
        return endPos;
    }

    public static String normalizeUrl(String urlText) {
        if (urlText == null) {
            return null;
        }

        int endPosition = indexOfAny(urlText, "?#", 0, urlText.length());

        String url = urlText.substring(0, endPosition);
        return toLowerSafe(url);
    }

    public static Activity findActivity(View view) {
        if (view == null) {
            return null;
        }

        Context context = view.getContext();
        while (!(context instanceof Activity)) {
            if (!(context instanceof ContextWrapper)) {
                return null;
            }

            context = ((ContextWrapper) context).getBaseContext();
        }

        return (Activity) context;
    }
}
