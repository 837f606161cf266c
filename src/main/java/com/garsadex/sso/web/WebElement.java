package com.garsadex.sso.web;

import android.graphics.Rect;
import android.text.TextUtils;

import com.garsadex.bugreport.easyapp.logger.Log;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Represents an HTML DOM element parsed from a web page dump.
 * <p>
 * Each element holds its HTML tag type, user-visible text, pixel
 * position/size (from the dump) and resolved screen-space
 * {@link android.graphics.Rect} bounds (after {@link #mapToView}).
 */
public class WebElement {
    private static final String TAG = "SSO-SSOWebElement";

    private static final String KIND_BUTTON = "button";
    private static final String KIND_EDIT_TEXT = "edittext";
    private static final String KIND_CHECK_BOX = "checkbox";
    private static final String KIND_RADIO_BUTTON = "radiobutton";
    private static final String KIND_UNKNOWN = "unknown";

    public String type;
    public String id;
    public String codedId;
    public String initCodedId;
    public String text;
    public int top;
    public int left;
    public int width;
    public int height;
    public String clickEventType = "";
    public String tagName;

    /** Resolved screen-space bounds (set by {@link #mapToView(int[], float, Rect)}). */
    private Rect bounds = new Rect(0, 0, 0, 0);
    private int clickIndex = 0;
    private int clickTimes = 0;
    private String kind = KIND_UNKNOWN;

    private WebElement() {}

    /**
     * Constructs a new {@code WebElement} parsed from the given JSON object.
     * <p>
     * Extracts the element type (falling back to {@code "tagType"}),
     * tag name, identifier, coded IDs, visible text, and the position/size
     * string from the {@code "tagPosition"} field.
     *
     * @param jsonObject the JSON representation of this DOM node
     * @return a new {@code WebElement} populated from the JSON object
     */
    public static WebElement fromJson(JSONObject jsonObject) {
        WebElement rect = new WebElement();
        Log.debug(TAG, "fromJson:" + jsonObject.toString());
        rect.type = WebUtils.optStringOr(jsonObject, "type", "none");
        if (TextUtils.equals(rect.type, "none")) {
            rect.type = WebUtils.optStringOr(jsonObject, "tagType", "none");
        }
        rect.tagName = WebUtils.optStringOr(jsonObject, "tagName", "");
        rect.kind = rect.computeKind();
        if (rect.isClickable()) {
            rect.clickEventType = "click";
        }
        rect.id = WebUtils.optStringOr(jsonObject, "id", "");
        rect.codedId = WebUtils.optStringOr(jsonObject, "coded_id", "");
        rect.initCodedId = WebUtils.optStringOr(jsonObject, "init_coded_id", "");
        if(TextUtils.isEmpty(rect.initCodedId)) {
            rect.initCodedId = rect.codedId;
        }

        rect.text = WebUtils.optStringOr(jsonObject, "text", "");

        final String tagPosition = WebUtils.optStringOr(jsonObject, "tagPosition", "");
        if (!TextUtils.isEmpty(tagPosition)) {
            // 这里根据约定好的字段格式{{left,top},{width,height}}解析字段
            int index1 = tagPosition.indexOf("}");
            int index2 = tagPosition.indexOf("}}");
            String location = tagPosition.substring(2, index1);
            String sizePosition = tagPosition.substring(index1 + 3, index2);

            String left = location.split(",")[0];
            String top = location.split(",")[1];
            String width = sizePosition.split(",")[0];
            String height = sizePosition.split(",")[1];

            rect.left = Math.round(Float.valueOf(left));
            rect.top = Math.round(Float.valueOf(top));
            rect.width = Math.round(Float.valueOf(width));
            rect.height = Math.round(Float.valueOf(height));
        }

        return rect;
    }

    /**
     * Maps this element's HTML coordinates to screen-space coordinates.
     * <p>
     * Scales the element's {@code left}, {@code top}, {@code width}, and
     * {@code height} by the provided pixel ratio, offsets with the
     * WebView's screen position, and stores the resulting bounds and
     * the element's centre point in interior fields.
     *
     * @param location     the screen position of the WebView as an {@code int[2]} {x, y}
     * @param pixelRatio   the device pixel ratio for coordinate scaling
     * @param rect         not used
     */
    public void mapToView(final int[] location, final float pixelRatio, final Rect rect) {
        if (null == location || location.length != 2) {
            return;
        }

        double x = (left + Math.floor(width / 2)) * pixelRatio + location[0];
        double y = (top + Math.floor(height / 2)) * pixelRatio + location[1];

        int elemViewPosLeft = (int) ((float) left * pixelRatio + location[0]);
        int elemViewPosTop = (int) ((float) top * pixelRatio + location[1]);
        int elemViewWidth = (int) ((float) width * pixelRatio);
        int elemViewHeight = (int) ((float) height * pixelRatio);

        setBounds(elemViewPosLeft, elemViewPosTop, elemViewWidth, elemViewHeight);
        setClickIndex((int) x);
        setClickTimes((int) y);

        String rectStr = "html[l,t,w,h][%d,%d,%d,%d]--->view visible[x,y,w,h][%d,%d,%d,%d]--->rect:%s";

        rectStr = String.format(Locale.getDefault(), rectStr, left, top, width, height,
                elemViewPosLeft, elemViewPosTop, elemViewWidth, elemViewHeight, bounds.toString());
        Log.debug(TAG, rectStr);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append(String.format(Locale.getDefault(), "(%s:%s)", "tagName", tagName));
        builder.append(",");
        builder.append(String.format(Locale.getDefault(), "(%s:%s)", "id", id));
        builder.append(",");
        builder.append(String.format(Locale.getDefault(), "(%s:%s)", "coded_id", codedId));
        builder.append(",");
        builder.append(String.format(Locale.getDefault(), "(%s:%s)", "init_coded_id", initCodedId));
        builder.append(",");
        if (isClickable()) {
            builder.append(String.format(Locale.getDefault(), "(%s:%s)", "clickEventType", clickEventType + ""));
            builder.append(",");
        }
        builder.append(String.format(Locale.getDefault(), "{(left:top:width:height) (%d,%d,%d,%d)}", left, top, width, height));
        builder.append(",");

        builder.append(bounds.toString());

        builder.append("}");

        return builder.toString();
    }

    /**
     * Checks whether this element's coded ID matches the given value.
     *
     * @param codedId the coded identifier to match
     * @return {@code true} if the element's {@code codedId} equals the argument
     */
    public boolean matchesCodedId(String codedId) {
        return this.codedId.equals(codedId);
    }

    public boolean matchesInitCodedId(String codedId) {
        return this.initCodedId.equals(codedId);
    }

    public boolean matchesId(String id) {
        if(TextUtils.isEmpty(this.id)) {
            return false;
        }

        return this.id.equals(id);
    }

    /**
     * Returns whether this element is clickable (i.e., its kind is button).
     *
     * @return {@code true} if the element can be tapped
     */
    public boolean isClickable() {
        return KIND_BUTTON.equals(kind);
    }

    /**
     * Computes the logical UI kind for this element based on its HTML tag name and type.
     * <p>
     * Mapping rules:
     * <ul>
     *   <li>{@code <input type="text/password/...">} → {@link #KIND_EDIT_TEXT}</li>
     *   <li>{@code <input type="radio">}            → {@link #KIND_RADIO_BUTTON}</li>
     *   <li>{@code <input type="checkbox">}          → {@link #KIND_CHECK_BOX}</li>
     *   <li>{@code <input type="button|submit|reset">} → {@link #KIND_BUTTON}</li>
     *   <li>{@code <button>}                        → {@link #KIND_BUTTON}</li>
     *   <li>{@code <select>}                        → {@link #KIND_EDIT_TEXT}</li>
     *   <li>{@code <a>}                             → {@link #KIND_BUTTON}</li>
     *   <li>Non-visual tags (e.g. {@code <script>}) → {@link #KIND_UNKNOWN}</li>
     *   <li>Anything else (e.g. {@code <div>})      → {@link #KIND_BUTTON}</li>
     * </ul>
     *
     * @return the kind string constant identifying this element's role
     */
    public String computeKind() {
        if (TextUtils.isEmpty(tagName)) {
            return KIND_UNKNOWN;
        }

        if ("INPUT".equalsIgnoreCase(tagName)) {
            if (type.equalsIgnoreCase("text") || type.equalsIgnoreCase("number")
                    || type.equalsIgnoreCase("password")) {
                return KIND_EDIT_TEXT;
            } else if (type.equalsIgnoreCase("submit") || type.equalsIgnoreCase("reset")
                    || type.equalsIgnoreCase("button")) {
                return KIND_BUTTON;
            } else if (type.equalsIgnoreCase("checkbox")) {
                return KIND_CHECK_BOX;
            } else if (type.equalsIgnoreCase("radio")) {
                return KIND_RADIO_BUTTON;
            } else if (type.equalsIgnoreCase("color") || type.equalsIgnoreCase("date")
                    || type.equalsIgnoreCase("month") || type.equalsIgnoreCase("week")
                    || type.equalsIgnoreCase("time") || type.equalsIgnoreCase("datetime")
                    || type.equalsIgnoreCase("datetime-local") || type.equalsIgnoreCase("email")
                    || type.equalsIgnoreCase("range") || type.equalsIgnoreCase("tel")
                    || type.equalsIgnoreCase("url")) {
                return KIND_EDIT_TEXT;
            } else {
                // file / image 等
                return KIND_BUTTON;
            }
        } else if ("BUTTON".equalsIgnoreCase(tagName)) {
            return KIND_BUTTON;
        } else if ("SELECT".equalsIgnoreCase(tagName)) {
            return KIND_EDIT_TEXT;
        } else if ("A".equalsIgnoreCase(tagName)) {
            // 链接按按钮处理
            return KIND_BUTTON;
        } else if (isNonVisualTag()) {
            return KIND_UNKNOWN;
        } else {
            // 其他有布局意义的标签（DIV、P、SPAN 等）按钮
            return KIND_BUTTON;
        }
    }

    public boolean isNonVisualTag() {
        if (TextUtils.isEmpty(tagName)) {
            return true;
        }
        String lower = tagName.toLowerCase();
        return "html".equals(lower) || "body".equals(lower)
                || "meta".equals(lower) || "title".equals(lower)
                || "style".equals(lower) || "script".equals(lower)
                || "br".equals(lower);
    }

    public void setBounds(int x, int y, int width, int height) {
        bounds.left = x;
        bounds.top = y;
        bounds.right = x + width;
        bounds.bottom = y + height;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setClickIndex(int index) {
        this.clickIndex = index;
    }

    public void setClickTimes(int times) {
        this.clickTimes = times;
    }

    public String getText() {
        return text;
    }

    /**
     * Fills the caller's {@code identifier} and {@code identifierType} arrays
     * with whichever web identifier is available (id, then codedId).
     *
     * @param identifier     single-element string array to receive the web element ID
     * @param identifierType single-element int array to receive the identifier type (1 = id, 2 = coded id)
     * @return {@code true} if an identifier was found and written to the arrays
     */
    public boolean fillIdentifier(String[] identifier, int[] identifierType) {
        if (!TextUtils.isEmpty(id)) {
            identifier[0] = id;
            identifierType[0] = 1;
            return true;
        }

        if (!TextUtils.isEmpty(codedId)) {
            identifier[0] = codedId;
            identifierType[0] = 2;
            return true;
        }

        return false;
    }
}
