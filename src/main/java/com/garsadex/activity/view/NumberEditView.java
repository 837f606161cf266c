/*
 * Wraps one EditText set up for digits, centered with 16 dp margins on a light gray background.
 * Selection and clipboard UI are suppressed: long press is off, custom context menu and action
 * mode callbacks are installed, the cursor is hidden and text is not selectable. An optional
 * length cap applies, and getText exposes the field's live Editable.
 */
package com.garsadex.activity.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class NumberEditView extends RelativeLayout {
    private final static String TAG = "NumberEditView";
    private EditText                editText;

    public NumberEditView(Context context, int maxLen) {
        super(context);

        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        this.editText = new EditText(context);
        RelativeLayout.LayoutParams editTextparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // -1 is the value RelativeLayout uses for true, which turns the centering rule on.
        editTextparam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        editTextparam.leftMargin = DisplayUtils.dpToPx(16.0f);
        editTextparam.rightMargin = DisplayUtils.dpToPx(16.0f);
        editTextparam.topMargin = DisplayUtils.dpToPx(16.0f);
        this.editText.setLayoutParams(editTextparam);
        this.editText.setGravity(Gravity.CENTER);
        this.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.editText.setBackgroundDrawable(DisplayUtils.createBackgroundDrawable(Color.LTGRAY));

        this.editText.setLongClickable(false);

        // The context menu listener and the action mode callback are both built with this view and
        // replace the field's default text menus.
        this.editText.setOnCreateContextMenuListener(new NumberEditContextMenuListener(this));
        this.editText.setCursorVisible(false);
        this.editText.setTextIsSelectable(false);

        this.editText.setCustomSelectionActionModeCallback(new NumberEditActionModeCallback(this));

        // Keeps the field itself on screen in landscape instead of switching to the full-screen
        // extracted editor.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        // A maxLen of zero or below leaves the length unlimited. For example, 6 makes the filter
        // reject any input beyond six characters.
        if (maxLen > 0) {
            InputFilter[] filters = new InputFilter[1];
            filters[0] = new InputFilter.LengthFilter(maxLen);
            editText.setFilters(filters);
        }
        this.addView(this.editText);
    }


    /**
     * Returns the EditText's own Editable, so edits made through it show up in the field.
     */
    public Editable getText() {
        return editText.getText();
    }
}
