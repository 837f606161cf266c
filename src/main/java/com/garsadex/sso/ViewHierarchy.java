/*
 * Turns an Android view tree, plus the element lists of captured web pages, into a JSON array of
 * control descriptions (type, coded_id, text, position), and finds views again from such ids. A
 * coded id is the path of child indexes from the root, so the third child of the root's second
 * child is 0-1-2. Every walk here numbers children the same way. Positions are screen rects
 * shifted by offsetRect and multiplied by scale, both set beforehand. buildWebJson runs the view
 * pass first because that pass fills the WebView-to-coded-id map the web pass reads.
 */
package com.garsadex.sso;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Spinner;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso.chromium.CaptureResult;
import com.garsadex.sso.web.WebElement;
import com.garsadex.sso.web.WebPage;
import com.garsadex.sso.web.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewHierarchy {
    /**
     * Multiplier applied after the offset; at the default 1.0, positions stay in screen pixels.
     */
    private float scale = 1.0f;
    /**
     * Only left and top are used, as an origin subtracted from every rect; the zero default leaves
     * screen coordinates unchanged.
     */
    private Rect offsetRect = new Rect(0, 0, 0, 0);
    private ViewHierarchyOptions options = new ViewHierarchyOptions();
    /**
     * While true, native elements get an empty id even when the view has a numeric id.
     */
    private boolean skipViewIds = true;

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setOffsetRect(Rect offsetRect) {
        this.offsetRect = offsetRect;
    }

    public void setOptions(ViewHierarchyOptions options) {
        this.options = options;
    }

    /**
     * Entry point for the native tree, where the root gets coded id 0. A non-group root yields at
     * most one element, and webViewIdMap is filled only when the root is a group.
     */
    public JSONArray buildViewJson(View rootView, ArrayList webViews, HashMap webViewIdMap) {
        if (rootView == null) {
            return new JSONArray();
        }

        JSONArray jsonArray = new JSONArray();
        if (rootView instanceof ViewGroup) {
            addViewGroupElements(jsonArray, (ViewGroup) rootView, "0", webViewIdMap);
        } else {
            addViewElement(jsonArray, rootView, "0");
        }
        return jsonArray;
    }

    /**
     * Produces the full snapshot: native elements first, then each page's web elements in list
     * order. With skipViewTree set, the map stays empty, so pages without a capture session are
     * dropped in addWebViewElements.
     */
    public JSONArray buildWebJson(View rootView, ArrayList webViews, ArrayList webPages) {
        if (rootView == null) {
            return new JSONArray();
        }

        HashMap webViewIdMap = new HashMap();
        JSONArray jsonArray = null;
        if (!this.options.skipViewTree) {
            jsonArray = buildViewJson(rootView, webViews, webViewIdMap);
        } else {
            jsonArray = new JSONArray();
        }
        if (webPages != null && webPages.size() != 0) {
            Iterator pageIterator = webPages.iterator();

            while (pageIterator.hasNext()) {
                WebPage webPage = (WebPage) pageIterator.next();
                this.addWebViewElements(jsonArray, webPage, webViewIdMap);
            }

            return jsonArray;
        }

        return jsonArray;
    }

    /**
     * Resolves where the page's WebView sits before emitting its elements. A capture session
     * supplies the view id, coded id and screen location, and the visible rect is left empty.
     * Otherwise the live WebView supplies them and must already be in webViewIdMap, or the page is
     * skipped. A page with no elements adds nothing.
     */
    private void addWebViewElements(JSONArray jsonArray, WebPage webPage, HashMap webViewIdMap) {
        if (webPage == null) {
            return;
        }

        ArrayList elements = webPage.getElements();
        if (elements != null && elements.size() != 0) {
            CaptureResult session = webPage.getSession();
            WebView webView = webPage.getWebView();
            String viewId = "";
            int[] webViewXY = new int[2];
            float scale = webPage.getScale();
            Rect localVisibleRect = new Rect();
            String codeId;
            if (session != null) {
                if (session.viewId != -1) {
                    // An id of -1 means no id, so viewId stays an empty string.
                    viewId = viewId + session.viewId;
                }

                codeId = session.key;
                webViewXY[0] = session.location[0];
                webViewXY[1] = session.location[1];
            } else {
                if (webView == null) {
                    Log.warn("ViewHierarchy", "get web view from web page cache failed!");
                    return;
                }

                webView.getLocationOnScreen(webViewXY);
                localVisibleRect.setEmpty();
                webView.getLocalVisibleRect(localVisibleRect);
                if (webView.getId() != -1) {
                    viewId = viewId + webView.getId();
                }

                // The map holds only WebViews met during the visible view walk, so a hidden
                // WebView, or one outside the root, ends the page here.
                if (!webViewIdMap.containsKey(webView)) {
                    Log.error("ViewHierarchy", "not find webView in current view Hierarchy! web view is :" + webView);
                    return;
                }

                codeId = (String) webViewIdMap.get(webView);
            }

            Log.info("ViewHierarchy", "webViewXY->" + webViewXY[0] + "," + webViewXY[1] + ",scale:" + scale + ", localVisibleRect:" + localVisibleRect + "view:" + webView);
            Iterator elementIterator = elements.iterator();

            while (true) {
                // Elements whose JSON comes back null, from an unsupported kind or a build error,
                // are left out; the rest keep page order.
                while (elementIterator.hasNext()) {
                    WebElement element = (WebElement) elementIterator.next();
                    JSONObject elementJson = this.buildWebElementJson(viewId, codeId, webPage, element, webViewXY, scale, localVisibleRect);
                    if (elementJson != null) {
                        jsonArray.put(elementJson);
                    }
                }

                return;
            }
        }
    }

    /**
     * Builds one web element's JSON, or returns null for an unknown kind or on any exception. With
     * encodeCodedId set, the element's coded id is joined with the WebView's coded id. The extra
     * field carries the view id, the parent coded id, the page url, the element's initial coded
     * id, a webview marker and the click event type.
     */
    private JSONObject buildWebElementJson(String viewId, String parentCodedId, WebPage webPage, WebElement element, int[] webViewXY, float scale, Rect localVisibleRect) {
        String kind = element.computeKind();
        if ("unknown".equals(kind)) {
            Log.debug("ViewHierarchy", "not support web tag type:" + element.tagName);
            return null;
        }

        try {
            Locale locale = Locale.getDefault();
            JSONObject json = new JSONObject();
            json.put("type", kind);
            if (this.options.encodeCodedId) {
                json.put("coded_id", WebUtils.joinKey(parentCodedId, element.codedId));
            } else {
                json.put("coded_id", element.codedId);
            }

            if (!TextUtils.isEmpty(element.id)) {
                json.put("id", element.id);
            }

            json.put("text", element.getText());
            // Mapping uses the page's own scale and the WebView location; the instance scale is
            // applied separately below, after the offset.
            element.mapToView(webViewXY, scale, localVisibleRect);
            // Copied so that applyOffset and applyScale do not change the Rect returned by
            // getBounds.
            Rect bounds = new Rect(element.getBounds());
            this.applyOffset(bounds);
            // Snapshot after the offset but before scaling, used only in the log line.
            Rect originBounds = new Rect(bounds);
            this.applyScale(bounds);
            Log.debug("ViewHierarchy", "fixRect rect:" + element.getBounds() + " --->" + originBounds + " scale--->:" + bounds + " scale:" + scale + " coded_id:" + element.codedId);
            String position = String.format(locale, "%d,%d,%d,%d", new Object[] {Integer.valueOf(bounds.left), Integer.valueOf(bounds.top), Integer.valueOf(bounds.right), Integer.valueOf(bounds.bottom)});
            json.put("position", position);
            SsoControlExtraData ssoExtraData = new SsoControlExtraData(viewId, parentCodedId, webPage.url, element.initCodedId, "webview", element.clickEventType);
            json.put("extra", ssoExtraData.toJson(this.options.encodeCodedId));
            return json;
        } catch (Exception e) {
            Log.warn("ViewHierarchy", "getWebElementJsonInfo..", e);
            return null;
        }
    }

    /**
     * Extends a path by one child index: 0-1 with index 2 gives 0-1-2.
     */
    private String appendIndex(String codedId, int index) {
        return String.format("%s-%d", new Object[] {codedId, Integer.valueOf(index)});
    }

    /**
     * Pre-order depth-first search: the view is tested before its children, and the first match
     * wins. WebView controls use matchesView and others use tryMatchView. Unlike the JSON walk,
     * this search does not skip hidden views. Child indexes are numbered the same way, so ids from
     * buildViewJson still line up. The assert checks only when Java assertions are enabled.
     */
    private View findMatchingView(View view, String codedId, SsoControl control) {
        assert view != null && control != null;

        if (control.isWebView()) {
            if (control.matchesView(view, codedId)) {
                return view;
            }
        } else if (control.tryMatchView(view, codedId)) {
            return view;
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                View matched = findMatchingView(((ViewGroup) view).getChildAt(i), appendIndex(codedId, i), control);
                if (matched != null) return matched;
            }
        }

        return null;
    }

    /**
     * Returns null for a null root or control, or when no view in the tree matches.
     */
    public View findView(View rootView, SsoControl control) {
        if (rootView == null) return null;

        if (control == null) return null;

        return findMatchingView(rootView, "0", control);
    }

    /**
     * Emits only leaf views and Spinners; other groups add no element of their own. A hidden group
     * returns before its children, so its whole subtree is missing. Children keep their raw index
     * even when siblings are hidden, so ids have gaps rather than shifting.
     */
    private void addViewGroupElements(JSONArray jsonArray, ViewGroup group, String codedId, HashMap webViewIdMap) {
        assert jsonArray != null && group != null;

        if (!isVisible(group)) {
            return;
        }

        // A Spinner is reported as one control, and its item views are not walked.
        if (group instanceof Spinner) {
            addViewElement(jsonArray, group, codedId);
            return;
        }

        // The WebView's coded id is recorded for the web pass, and its children are still walked
        // below.
        if (null != webViewIdMap && WebView.class.isAssignableFrom(group.getClass())) {
            Log.info("ViewHierarchy", "SSO webView:" + group + " codedId=" + codedId);
            webViewIdMap.put((WebView) group, codedId);
        }

        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                addViewGroupElements(jsonArray, (ViewGroup) child, appendIndex(codedId, i), webViewIdMap);
            } else {
                addViewElement(jsonArray, child, appendIndex(codedId, i));
            }
        }
    }

    /**
     * Only VISIBLE counts: INVISIBLE and GONE both hide, and a null view counts as hidden.
     * Ancestors are not checked here; addViewGroupElements covers them by stopping at hidden
     * groups.
     */
    private static boolean isVisible(android.view.View view) {
        if (view == null) {
            return false;
        }

        return view.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Takes the view's on-screen origin and adds its width and height, or returns null when the
     * view is not visible.
     */
    public static android.graphics.Rect getScreenRect(android.view.View view) {
        if (!isVisible(view)) {
            return null;
        }

        int[] viewXY = new int[]{0, 0};
        view.getLocationOnScreen(viewXY);
        return new android.graphics.Rect(viewXY[0], viewXY[1], viewXY[0] + view.getWidth(), viewXY[1] + view.getHeight());
    }

    /**
     * Shifts the rect by the offset origin while keeping its size: (100,200,150,260) with offset
     * top 50 becomes (100,150,150,210).
     */
    private void applyOffset(Rect rect) {
        int width = rect.width();
        int height = rect.height();

        rect.left -= this.offsetRect.left;
        rect.top -= this.offsetRect.top;

        rect.right = rect.left + width;
        rect.bottom = rect.top + height;
    }

    /**
     * Scales each edge and truncates toward zero: (100,150,150,210) at 0.5 gives (50,75,75,105).
     * Because edges are truncated separately, the result's width can differ by one from the scaled
     * width.
     */
    private void applyScale(Rect rect) {
        rect.left = (int) ((float) rect.left * this.scale);
        rect.top = (int) ((float) rect.top * this.scale);
        rect.right = (int) ((float) rect.right * this.scale);
        rect.bottom = (int) ((float) rect.bottom * this.scale);
    }

    public void setSkipViewIds(boolean skip) {
        this.skipViewIds = skip;
    }

    /**
     * Adds one JSON object for a visible view of a known type; a failure while building it is
     * logged and the view is omitted.
     */
    private void addViewElement(JSONArray jsonArray, android.view.View view, String codedId) {
        assert jsonArray != null && view != null;

        if (!isVisible(view)) {
            return;
        }

        String type = SsoControl.getViewType(view);
        if (type.equals("unknown")) {
            return;
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("type", type);
                // Views without an id report -1 and get an empty string, the same as when ids are
                // skipped.
                if (!this.skipViewIds && view.getId() != -1) {
                    json.put("id", "" + view.getId());
                } else {
                    json.put("id", "");
                }

                json.put("coded_id", codedId);
                json.put("text", SsoControl.getViewText(view));
                String scrPos = "";
                Rect rect = getScreenRect(view);
                if (rect != null) {
                    this.applyOffset(rect);
                    this.applyScale(rect);
                    scrPos = String.format("%d,%d,%d,%d", new Object[]{rect.left, rect.top, rect.right, rect.bottom});
                } else {
                    Log.info("ViewHierarchy", "scrPos is null");
                }

                json.put("position", scrPos);
                jsonArray.put(json);
            } catch (Exception e) {
                Log.error("ViewHierarchy", "get view info fail", e);
            }
        }
    }

    /**
     * Lists WebViews under the root regardless of visibility; a non-group root yields an empty
     * list.
     */
    public ArrayList collectWebViews(android.view.View rootView, ArrayList webViews) {
        ArrayList resultWebViews = new ArrayList();
        if (rootView == null) {
            return resultWebViews;
        }

        if (rootView instanceof ViewGroup) {
            this.collectWebViewsIn(resultWebViews, (ViewGroup) rootView);
        }

        return resultWebViews;
    }

    /**
     * A WebView that is found is added and not searched further, so WebViews nested inside another
     * are not listed. Non-group children are skipped, which is enough because WebView is itself a
     * ViewGroup.
     */
    private void collectWebViewsIn(ArrayList resultWebViews, ViewGroup rootGroup) {
        if (WebView.class.isAssignableFrom(rootGroup.getClass())) {
            Log.debug("ViewHierarchy", "add:" + rootGroup);
            resultWebViews.add((WebView) rootGroup);
        } else {
            int childCount = rootGroup.getChildCount();

            for (int i = 0; i < childCount; ++i) {
                View child = rootGroup.getChildAt(i);
                if (child instanceof ViewGroup) {
                    if (WebView.class.isAssignableFrom(child.getClass())) {
                        Log.debug("ViewHierarchy", "add:" + child);
                        resultWebViews.add((WebView) child);
                    } else {
                        this.collectWebViewsIn(resultWebViews, (ViewGroup) child);
                    }
                }
            }
        }
    }

    /**
     * Depth-first search by identity using the same child numbering as the JSON walk; returns the
     * matching path or null.
     */
    private String findCodedId(View parentView, String codedId, View webView) {
        assert parentView != null && webView != null;
        if (parentView == webView) {
            return codedId;
        }

        if (parentView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parentView;
            for (int i = 0; i < group.getChildCount(); ++i) {
                String childCodedId = findCodedId(group.getChildAt(i), appendIndex(codedId, i), webView);
                if (childCodedId != null) {
                    return childCodedId;
                }
            }
        }

        return null;
    }

    /**
     * Returns null when either view is null. When encodeCodedId is off, it returns an empty string
     * without searching. Otherwise it returns the path from rootView, or null if webView is not
     * under it.
     */
    public String getCodedIdOf(android.view.View rootView, android.view.View webView) {
        if (rootView != null && webView != null) {
            if (!this.options.encodeCodedId) {
                return "";
            } else {
                String codedId = this.findCodedId(rootView, "0", webView);
                Log.info("ViewHierarchy", "webView:" + webView + " codedId=" + codedId);
                return codedId;
            }
        }

        return null;
    }

    /**
     * Builds the same path bottom-up. Starting from the view, it prepends -index for each parent
     * until it reaches the view with id android.R.id.content, which stands for 0. A child at index
     * 2 of content's child 1 gives 0-1-2, and content itself gives 0. Returns null if a parent is
     * not a ViewGroup before content is reached, or if a view is missing from its parent. These
     * ids match buildViewJson ids only when its root is the content view.
     */
    public static String getCodedIdOfView(View view) {
        if (view == null) {
            return null;
        }

        StringBuilder val = new StringBuilder();
        for (; view.getId() != android.R.id.content; view = (View)view.getParent()) {
            ViewParent parent = view.getParent();
            if (!(parent instanceof ViewGroup)) {
                break;
            }

            int index = indexOfChild((ViewGroup)parent, view);
            if (index < 0) {
                return null;
            }
            val.insert(0, "-" + index);
        }

        if (view.getId() != android.R.id.content) {
            Log.warn("ViewHierarchy", "getCodedIdOfView failed: " + view);
            return null;
        }

        String codedId = val.insert(0, "0").toString();
        return codedId;
    }

    /**
     * Searches the parent's children by identity and returns -1 if the view is not among them,
     * which makes getCodedIdOfView return null.
     */
    private static int indexOfChild(ViewGroup parent, View view) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; ++i) {
            if (parent.getChildAt(i) == view) {
                return i;
            }
        }
        Log.error("ViewHierarchy", "WTF, search %s in parent(%s) failed", view, parent);
        return -1;
    }

}
