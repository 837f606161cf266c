/*
 * Describes one recorded control and matches it against native Android views or web elements. Up
 * to three identification steps (id, coded id, text) are stored in the order they were recorded.
 * tryMatchView and matchesWebElement first filter by type, and for web elements also by URL. They
 * then try the steps in recorded order, stop at the first match and log the path taken. Attaching
 * extra data whose controlType is "webview" turns the control into a web control and supplies the
 * URL and host web-view identity used by matchesUrl and matchesView.
 */
package com.garsadex.sso;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.garsadex.bugreport.easyapp.logger.Log;
import com.garsadex.sso.web.WebElement;
import com.garsadex.sso.web.WebUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoControl {

    /**
     * controlId, codedId and text are set only by the matching record* methods and stay null until
     * that step is recorded.
     */
    private String controlId = null;
    private String codedId = null;
    private String text = null;
    private boolean enabled = false;
    /**
     * Never null: setValue maps null and empty input to "".
     */
    private String value = "";
    private int index = 0;
    private boolean finished = false;
    private int stepCount = 0;
    /**
     * Step codes in recording order; any unused slot holds UNKNOWN_STEP, which the matching loops
     * skip and at which toJson stops.
     */
    private int[] steps = new int[3]; // 搜索控件id的步骤

    private SsoControlExtraData extraData = null;
    /**
     * True only while extraData has controlType "webview"; setExtraData keeps it in sync.
     */
    private boolean webView = false;

    private String owner;
    private String type;
    private long timestamp;

    public SsoControl(String owner, String type, long timestamp) {
        this.owner = owner;
        this.type = type;
        this.timestamp = timestamp;
        // Marks every slot as unrecorded, so a control with no record* calls can never match.
        for (int i = 0; i < steps.length; ++i) {
            //default value
            steps[i] = UNKNOWN_STEP;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setValue(String value) {
        if (TextUtils.isEmpty(value)) {
            this.value = "";
        } else {
            this.value = value;
        }
    }

    public String getValue() {
        return this.value;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }

    public void setFinished() {
        this.finished = true;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isWebView() {
        return this.webView;
    }

    /**
     * Only a controlType of exactly "webview" makes this a web control; a null or non-web extra
     * clears the flag. A missing initCodeId is filled in place on the extra object with the coded
     * id recorded so far. Because it is read at this moment, a coded id recorded later is not
     * copied.
     */
    public void setExtraData(SsoControlExtraData extra) {
        this.extraData = extra;
        if (this.extraData != null && "webview"
                .equals(this.extraData.controlType)) {
            webView = true;
            if (TextUtils.isEmpty(this.extraData.initCodeId)) {
                this.extraData.initCodeId = codedId;
            }
            Log.info(LOG_TAG, this.extraData.toString());
        } else {
            webView = false;
        }
    }

    public SsoControlExtraData getExtraData() {
        return this.extraData;
    }

    /**
     * Returns "" when no extra data is attached; otherwise returns whatever the extra holds.
     */
    public String getClickEventType() {
        if (this.extraData != null) {
            return this.extraData.clickEventType;
        } else {
            return "";
        }
    }

    /**
     * Each record* call appends its code while fewer than three steps are stored; a fourth call is
     * ignored, value included. Recording the same kind twice keeps the last value but two step
     * entries, e.g. id then id gives steps [1,1,0].
     */
    public void recordIdStep(String id) {
        if (stepCount < steps.length) {
            steps[stepCount++] = STEP_ID;
            controlId = id;
        }
    }

    public void recordCodedIdStep(String codedId) {
        if (stepCount < steps.length) {
            steps[stepCount++] = STEP_CODED_ID;
            this.codedId = codedId;
        }
    }

    public void recordTextStep(String text) {
        if (stepCount < steps.length) {
            steps[stepCount++] = STEP_TEXT;
            this.text = text;
        }
    }

    /**
     * Spinner is tested before ViewGroup because a Spinner is itself a ViewGroup. Any other
     * container is unknown, and every remaining non-container view, such as a TextView or
     * ImageView, counts as a button. Null gives unknown.
     */
    public static String getViewType(View view) {
        if (view == null) {
            return TYPE_UNKNOWN;
        }
        if (view instanceof RadioButton) {
            return TYPE_RADIO_BUTTON;
        }
        if (view instanceof CheckBox) {
            return TYPE_CHECK_BOX;
        }
        if (view instanceof EditText) {
            return TYPE_EDIT_TEXT;
        }
        if (view instanceof Spinner) {
            return TYPE_LIST_VIEW;
        }
        if (view instanceof ViewGroup) {
            return TYPE_UNKNOWN;
        }
        return TYPE_BUTTON;
    }

    /**
     * Maps a plain container to button so that a clickable layout can match a recorded button.
     * Null stays unknown because null is never an instance of ViewGroup.
     */
    public static String getNormalizedViewType(View view) {
        String type = getViewType(view);
        if (type.equals(TYPE_UNKNOWN) && view instanceof ViewGroup) {
            type = TYPE_BUTTON;
        }
        return type;
    }

    /**
     * An EditText contributes its hint, not its entered text. Views that are not TextViews, and
     * views with null text, give "".
     */
    public static String getViewText(View view) {
        assert view != null;
        CharSequence text = null;
        if (view instanceof RadioButton) {
            text = ((RadioButton) view).getText();
        } else if (view instanceof CheckBox) {
            text = ((CheckBox) view).getText();
        } else if (view instanceof EditText) {
            text = ((EditText) view).getHint();
        } else if (view instanceof TextView) {
            text = ((TextView) view).getText();
        }
        if (text == null) {
            return "";
        }
        return text.toString();
    }

    public String getType() {
        return this.type;
    }

    /**
     * An empty url never matches, and neither does a control without extra data. Extra data
     * without a stored url accepts any non-empty url; otherwise WebUtils.isSameUrl decides.
     */
    public boolean matchesUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (this.extraData != null) {
            if (!TextUtils.isEmpty(this.extraData.url)) {
                return WebUtils.isSameUrl(this.extraData.url, url);
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * A control recorded as unknown never matches a native view, even an unknown one.
     */
    private boolean matchesType(View view) {
        if (TYPE_UNKNOWN.equals(type)) {
            return false;
        }
        String t = getNormalizedViewType(view);
        return t.equals(type);
    }

    /**
     * Compares the recorded type with the kind the element computes; an empty or unknown recorded
     * type always rejects.
     */
    private boolean matchesWebType(WebElement element) {
        if (element == null) {
            return false;
        }
        if (TextUtils.isEmpty(type) || TYPE_UNKNOWN.equals(type)) {
            return false;
        }
        return type.equals(element.computeKind());
    }

    /**
     * The recorded id is the decimal string of the numeric view id, so it is compared with getId()
     * turned into a string; a view without an id never matches.
     */
    private boolean matchesId(View view) {
        if (TextUtils.isEmpty(this.controlId) || view.getId() == View.NO_ID) {
            return false; // 认为id不匹配
        }
        return this.controlId.equals(view.getId() + "");
    }

    private boolean matchesWebId(WebElement element) {
        if (TextUtils.isEmpty(this.controlId) || element == null) {
            return false; // 认为id不匹配
        }
        return this.controlId.equals(element.id);
    }

    /**
     * Uses the coded id supplied by the caller. A null recorded coded id never matches, while an
     * empty one matches an empty argument.
     */
    private boolean matchesCodedId(View view, String codedId) {
        if (this.codedId == null) {
            return false; // 此时认为codedId不匹配
        }
        return this.codedId.equals(codedId);
    }

    /**
     * When the extra data has an initCodeId, the element's initCodedId must equal it as well, so
     * elements sharing a coded id are told apart; without one, coded-id equality alone decides.
     */
    private boolean matchesWebCodedId(WebElement element) {
        if (TextUtils.isEmpty(codedId) || element == null) {
            return false;
        }
        boolean codedIdMatch = codedId.equals(element.codedId);
        // webview需要再匹配initCodeId
        if (codedIdMatch && this.extraData != null && !TextUtils
                .isEmpty(this.extraData.initCodeId)) {
            if (codedIdMatch && this.extraData.initCodeId.equals(element.initCodedId)) {
                codedIdMatch = true;
            } else {
                codedIdMatch = false;
            }
        }
        return codedIdMatch;
    }

    private boolean matchesText(View view) {
        if (this.text == null) {
            return false;
        }
        return getViewText(view).equals(this.text);
    }

    /**
     * Unlike matchesText, empty recorded text never matches. The element is non-null here because
     * matchesWebElement returns early on null.
     */
    private boolean matchesWebText(WebElement element) {
        if (TextUtils.isEmpty(this.text)) {
            return false;
        }
        return this.text.equals(element.text);
    }

    /**
     * Logs each step before index stop-1 as a failure on its own line and the step at stop-1 as
     * the success. For example, steps [2,3,1] with stop 2 log a coded_id failure and then a text
     * success.
     */
    private void logSteps(int stop) {
        StringBuilder sb = new StringBuilder();
        final String separator = System.getProperty("line.separator", "\n");
        sb.append(String.format("search %s finish, follow the steps:", this));
        sb.append(separator);
        String format;
        for (int i = 0; i < stop && i < steps.length; ++i) {
            switch (steps[i]) {
                case STEP_CODED_ID:
                    format = "search by coded_id:%s success";
                    if (i != stop - 1) {
                        format = "search by coded_id:%s fail%s";
                        sb.append(String.format(format, codedId, separator));
                    } else {
                        sb.append(String.format(format, codedId));
                    }
                    break;
                case STEP_TEXT:
                    format = "search by text:%s success";
                    if (i != stop - 1) {
                        format = "search by text:%s fail%s";
                        sb.append(String.format(format, text, separator));
                    } else {
                        sb.append(String.format(format, text));
                    }
                    break;
                case STEP_ID:
                    format = "search by id:%s success";
                    if (i != stop - 1) {
                        format = "search by id:%s fail%s";
                        sb.append(String.format(format, controlId, separator));
                    } else {
                        sb.append(String.format(format, controlId));
                    }
                    break;
                default:
                    break;
            }
        }
        Log.info(LOG_TAG, sb.toString());
    }

    /**
     * Decides whether a native view hosts this web control, using the host ids stored in extra
     * data. A view with a numeric id is judged only by comparing that id with webViewId, and its
     * codedId is ignored. Only views without an id fall back to comparing codedId with
     * webViewCodedId.
     */
    public boolean matchesView(View view, String codedId) {
        if (view == null || TextUtils.isEmpty(codedId)) {
            return false;
        }

        if (this.extraData == null) {
            return false;
        }

        // 首先校验id
        if (view.getId() != View.NO_ID) {
            return (view.getId() + "").equals(this.extraData.webViewId);
        }

        // 必需以codeId校验
        if (!codedId.equals(this.extraData.webViewCodedId)) {
            return false;
        }

        return true;
    }

    /**
     * URL and type act as gates. After them the steps are tried in recorded order and the first
     * success returns, so a match on an earlier step hides the later ones.
     */
    public boolean matchesWebElement(WebElement element, String url) {
        if (element == null) {
            return false;
        }
        if (!matchesUrl(url)) {
            return false;
        }
        if (!matchesWebType(element)) {
            return false;
        }
        for (int i = 0; i < steps.length; ++i) {
            switch (steps[i]) {
                case STEP_CODED_ID:
                    if (matchesWebCodedId(element)) {
                        logSteps(i + 1);
                        return true;
                    }
                    break;
                case STEP_TEXT:
                    if (matchesWebText(element)) {
                        logSteps(i + 1);
                        return true;
                    }
                    break;
                case STEP_ID:
                    if (matchesWebId(element)) {
                        logSteps(i + 1);
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Same ordered search for native views, with the type gate only; codedId is the value the
     * caller computed for view.
     */
    public boolean tryMatchView(View view, String codedId) {
        if (!matchesType(view)) {
            return false;
        }
        for (int i = 0; i < steps.length; ++i) {
            switch (steps[i]) {
                case STEP_CODED_ID:
                    if (matchesCodedId(view, codedId)) {
                        logSteps(i + 1);
                        return true;
                    }
                    break;
                case STEP_TEXT:
                    if (matchesText(view)) {
                        logSteps(i + 1);
                        return true;
                    }
                    break;
                case STEP_ID:
                    if (matchesId(view)) {
                        logSteps(i + 1);
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * match lists the step codes up to the first empty slot, e.g. [2,3] after recording coded id
     * then text. With org.json, putting a null value removes the key, so an id, coded id or text
     * that was never recorded is simply absent.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_TYPE, this.type);
            json.put(KEY_ID, this.controlId);
            json.put(KEY_CODED_ID, this.codedId);
            JSONArray match = new JSONArray();
            for (int i : steps) {
                if (i == UNKNOWN_STEP) {
                    break;
                }
                match.put(i);
            }
            json.put(KEY_MATCH, match);
            json.put(KEY_TEXT, this.text);
            return json;
        } catch (JSONException e) {
            Log.error(LOG_TAG, "toJson failed.", e);
            return null;
        }
    }

    /**
     * SsoItem.allValuesReady uses this string as a CustomValue key, so changing the format changes
     * those keys. For web controls the host view's coded id is joined with the control's coded id,
     * and initCodeId is included.
     */
    @Override
    public String toString() {
        if (isWebView()) {
            String initCodeId = this.extraData == null ? null : this.extraData.initCodeId;
            String codedId = WebUtils.joinKey(
                    this.extraData == null ? null : this.extraData.webViewCodedId, this.codedId);
            return String
                    .format("<%s,%s@web,%s-%s-%s-%s>", this.owner, this.type, this.controlId,
                            codedId,
                            initCodeId, this.text);
        } else {
            return String.format("<%s,%s,%s-%s-%s>", this.owner, this.type, this.controlId,
                    this.codedId, this.text);
        }
    }

    /**
     * Labelled variant of toString with the same fields, meant for log output.
     */
    public String toLogString() {
        if (isWebView()) {
            String initCodeId = this.extraData == null ? null : this.extraData.initCodeId;
            String codedId = WebUtils.joinKey(
                    this.extraData == null ? null : this.extraData.webViewCodedId, this.codedId);
            return String
                    .format("{%s,%s@web, id=%s, codedId=%s, initCodedId=%s, text=%s}", this.owner,
                            this.type, this.controlId, codedId, initCodeId, this.text);
        } else {
            return String
                    .format("{%s,%s,id=%s, codedId=%s, text=%s}", this.owner, this.type,
                            this.controlId, this.codedId, this.text);
        }
    }

    private static final String LOG_TAG = "SSOControl";
    private static final int UNKNOWN_STEP = 0; // 正常步骤不能从0开始
    private static final int STEP_ID = 1;
    private static final int STEP_CODED_ID = 2;
    private static final int STEP_TEXT = 3;

    private static final String KEY_ID = "id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CODED_ID = "coded_id";
    private static final String KEY_MATCH = "match";
    private static final String KEY_TEXT = "text";

    // android基本类型
    private static final String TYPE_UNKNOWN = "unknown";
    private static final String TYPE_RADIO_BUTTON = "radiobutton";
    private static final String TYPE_CHECK_BOX = "checkbox";
    private static final String TYPE_EDIT_TEXT = "edittext";
    private static final String TYPE_LIST_VIEW = "listview";
    private static final String TYPE_BUTTON = "button";
}
