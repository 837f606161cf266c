package com.garsadex.sso.web;

import android.text.TextUtils;
import android.webkit.WebView;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso.SsoControl;
import com.garsadex.sso.chromium.CaptureResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a captured web page snapshot taken from a {@link WebView}.
 * <p>
 * A {@code WebPage} holds the page URL, a dump id, the list of
 * parsed {@link WebElement} DOM nodes, and a reference to the
 * associated {@link CaptureResult} and original {@link WebView}.
 */
public class WebPage {
    private static final String TAG = "SSO-SSOWebPage";
    public String url;
    public String id;
    private int elementCount;
    /** Scale factor between HTML pixels and screen pixels for this page. */
    private float scale;
    private WeakReference webViewRef;
    private CaptureResult session;
    private ArrayList elements = new ArrayList();

    public WebPage() {
        url = "";
        id = "";
        elementCount = 0;
        scale = 0.0F;
        webViewRef = null;
    }

    private void addElement(WebElement kFRect) {
        elements.add(kFRect);
    }

    /**
     * Finds the first {@link WebElement} on this page that matches the
     * given {@link SsoControl}.
     *
     * @param control the control descriptor
     * @return the matching {@code WebElement}, or {@code null} if none
     */
    public WebElement findMatchingElement(SsoControl control) {
        if(control == null || !control.isWebView()) {
            return null;
        }

        if (elements.size() == 0) {
            return null;
        }
        for(Object dE : elements) {
            WebElement dstElement = (WebElement) dE;
            if(control.matchesWebElement(dstElement, url)) {
                return dstElement;
            }
        }

        return null;
    }

    public ArrayList getElements() {
        return elements;
    }

    public void setSession(CaptureResult session) {
        this.session = session;
    }

    public CaptureResult getSession() {
        return session;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    void setWebViewRef(WeakReference ref) {
        webViewRef = ref;
    }

    /**
     * Returns the {@link WebView} associated with this page snapshot.
     *
     * @return the {@code WebView}, or {@code null} if the reference
     *         was garbage-collected or was never set
     */
    public WebView getWebView() {
        if(webViewRef != null) {
            return (WebView)webViewRef.get();
        } else {
            return null;
        }
    }

    public WebElement findElement(final String codedId, final String initCodedId, final String id) {
        ArrayList elements = getElements();
        if (elements == null || elements.size() == 0) {
            return null;
        }
        for (Object item: elements) {
            WebElement elem = (WebElement) item;
            if (elem == null) {
                continue;
            }
            if (!elem.matchesCodedId(codedId)) {
                continue;
            }
            if(!elem.matchesInitCodedId(initCodedId)) {
                continue;
            }
            if(!TextUtils.isEmpty(id) && !elem.matchesId(id)) {
                continue;
            }

            return elem;
        }

        return null;
    }

    /**
     * Parses a {@code WebPage} from the JSON string dumped from the
     * page inside the {@link WebView}.
     * <p>
     * Extracts the page URL, dump ID, and iterates the {@code "document"}
     * array, converting each element's JSON representation into a
     * {@link WebElement} via {@link WebElement#fromJson(JSONObject)}.
     *
     * @param jsonStr the JSON string dump
     * @return the parsed {@code WebPage} (possibly incomplete if parsing failed),
     *         or {@code null} if the string was empty
     */
    public static WebPage fromJson(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            Log.error(TAG, "json data is empty!!");
            return null;
        }

        WebPage page = new WebPage();
        try {

            JSONArray jsonArray;
            JSONObject root = new JSONObject(jsonStr);
            page.id = WebUtils.optStringOr(root, "id", "");
            page.url = WebUtils.optStringOr(root, "url", "");
            jsonArray = root.getJSONArray("document");
            page.elementCount = jsonArray.length();
            Log.debug(TAG, " url=" + page.url + " id=" + page.id + "json obj size=" + page.elementCount);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                WebElement webElement = WebElement.fromJson(jsonObject);
                if(webElement != null) {
                    page.addElement(webElement);
                }
            }
        } catch (JSONException e) {
            Log.error(TAG, "parse html hierarchy data failed!", e);
        }

        return page;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "url:(%s) ;id/token:(%s);elementCount:(%d)", url, id, elementCount);
    }
}
