/*
 * Tracks one SSO entry's ordered controls during automatic login. Web controls are grouped by
 * normalised URL at construction, so buildInterestedControls can return the JSON of those on a
 * given page, optionally narrowed to one host view. loginStep indexes the next control.
 * lastLoginTime, together with a three-minute cool-down, decides whether another attempt is
 * allowed, and updateCooledDown caches that decision for isCooledDown.
 */
package com.garsadex.sso;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso.web.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoItem {

    // 每三分钟内只允许输入一次
    private static final long COOL_DOWN_MS = TimeUnit.MINUTES.toMillis(3);
    final private String name;
    /**
     * Normalised URL to the list of web controls on that page; native controls are not stored
     * here.
     */
    final private HashMap controlsByDomain = new HashMap(2);
    private int loginStep = 0;
    private long lastLoginTime = 0L;
    private boolean hasFinished = false;
    /**
     * Cached result of canRetry, refreshed only by updateCooledDown; it starts true.
     */
    private boolean cooledDown = true;
    /**
     * SsoControl objects in login order; getCurrentControl indexes it with loginStep.
     */
    private ArrayList items;

    final private String domain;

    public SsoItem(String name, ArrayList items) {
        this.name = name;
        this.items = items;
        // items must hold only SsoControl objects. isWebView being true implies extra data is
        // attached, so its url can be read without a null check.
        for (Object o : items) {
            SsoControl item = (SsoControl) o;
            if (item.isWebView()) {
                String url = WebUtils.normalizeUrl(item.getExtraData().url);
                ArrayList subItems = (ArrayList) this.controlsByDomain
                        .get(url);
                if (subItems == null) {
                    subItems = new ArrayList(4);
                    this.controlsByDomain.put(url, subItems);
                }
                subItems.add(item);
            }
            // Set if any control is finished at construction time; later setFinished calls on the
            // controls are not reflected.
            if (item.isFinished()) {
                this.hasFinished = true;
            }
        }
        domain = extractDomain(name);
    }

    public String getDomain() {
        return this.domain;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList getItems() {
        return this.items;
    }

    /**
     * Counts only web controls, so an item whose controls are all native reports false.
     */
    public boolean hasItems() {
        return !this.controlsByDomain.isEmpty();
    }

    public void resetLoginStep() {
        this.loginStep = 0;
    }

    public void resetLastLoginTime() {
        this.lastLoginTime = 0L;
    }

    public void incrementLoginStep() {
        ++this.loginStep;
    }

    /**
     * Returns null once loginStep reaches or passes the end of the list.
     */
    public SsoControl getCurrentControl() {
        return this.loginStep < this.items.size() ? (SsoControl) this.items
                .get(this.loginStep)
                : null;
    }

    public void updateCooledDown() {
        boolean res = this.canRetry();
        Log.info("SSOItem", "loginStep=%d, lastLoginTime=%d, now=%d, cooledDown=%s",
                this.loginStep,
                this.lastLoginTime, SystemClock.elapsedRealtime(), res);
        this.cooledDown = res;
    }

    public void markLoginTime() {
        this.lastLoginTime = SystemClock.elapsedRealtime();
    }

    public boolean isCooledDown() {
        return this.cooledDown;
    }

    /**
     * A lastLoginTime of 0 means no attempt has been marked. Otherwise more than 180000 ms of
     * elapsedRealtime, which is monotonic and counts deep sleep, must have passed. For example, a
     * mark at 1000 allows a retry from 181001.
     */
    private boolean canRetry() {
        return this.lastLoginTime == 0L
                || SystemClock.elapsedRealtime() - this.lastLoginTime > COOL_DOWN_MS;
    }

    // 是否还可以继续输入，还有控件未输入，或者3分钟限制过了
    public boolean hasMoreSteps() {
        // The two conditions are alternatives, so an item with every control done can still start
        // a new round once the cool-down has passed.
        return this.loginStep < this.items.size() || this.canRetry();
    }

    // 该ssoitem是否有控件全部输入完成
    public boolean hasFinishedControl() {
        return this.hasFinished;
    }

    // item中需要输入的控件是否都输入了
    public boolean allValuesReady() {
        // Only finished controls need a value. The lookup key is the control's toString, so it
        // depends on owner, type and the recorded ids. An empty list counts as ready.
        for (Object o : this.items) {
            SsoControl item = (SsoControl) o;
            if (item.isFinished()) {
                String key = item.toString();
                if (CustomValue.getInstance().getValue(key) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    // 根据url和view的id或codedId构造interestedControls
    public String buildInterestedControls(View view, String url) {
        // Normalised the same way as in the constructor so the keys line up; an empty result
        // returns null.
        url = WebUtils.normalizeUrl(url);
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        ArrayList subItems = (ArrayList)
                this.controlsByDomain.get(url);
        if (subItems != null && !subItems.isEmpty()) {
            JSONArray controls = new JSONArray();
            // With no view, every web control for the page is returned.
            if (view == null) {
                for (Object o : subItems) {
                    SsoControl item = (SsoControl) o;
                    controls.put(item.toJson());
                }
            } else if (view.getId() != View.NO_ID) {
                String viewId = Integer.toString(view.getId());
                Iterator iterator = subItems.iterator();

                while (iterator.hasNext()) {
                    SsoControl item = (SsoControl) iterator.next();
                    if (viewId.equals(item.getExtraData().webViewId)) {
                        controls.put(item.toJson());
                    }
                }
            } else {
                // A view without an id falls back to its coded id; if it has none, no controls are
                // returned.
                String codedId = ViewHierarchy
                        .getCodedIdOfView(view);
                if (TextUtils.isEmpty(codedId)) {
                    return null;
                }

                Iterator iterator = subItems.iterator();

                while (iterator.hasNext()) {
                    SsoControl item = (SsoControl) iterator.next();
                    if (codedId.equals(item.getExtraData().webViewCodedId)) {
                        controls.put(item.toJson());
                    }
                }
            }

            Log.info("SSOItem", "interestedControls.length()=" + controls.length());
            // No matching control gives null rather than an empty list; otherwise the result has
            // the form {"controls":[...]} built from each control's toJson.
            if (controls.length() <= 0) {
                return null;
            } else {
                JSONObject interestedControls = new JSONObject();

                try {
                    interestedControls.put("controls", controls);
                    return interestedControls.toString();
                } catch (JSONException e) {
                    Log.error("SSOItem", "put interestedControls failed", e);
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    public static String buildLogTag(Activity activity, String domain) {
        if (activity == null) {
            return "";
        } else {
            // Without a domain the activity's simple class name is the tag; with one, the tag is
            // the fixed prefix followed by the domain.
            return TextUtils.isEmpty(domain) ? activity.getClass().getSimpleName()
                    : "GarsadexSecureBrowser@" + domain;
        }
    }

    public static String extractDomain(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        } else {
            // Returns the text after the first occurrence of character code 64, or null when it is
            // absent; an empty or null input also gives null.
            int pos = userId.indexOf(64);
            return pos < 0 ? null : userId.substring(pos + 1);
        }
    }
}
