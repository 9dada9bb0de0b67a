/*
 * Each constructor first lets the AppCompat base build the view, then passes the view with its
 * context and attributes to FontManager.applyFontAttribute. Layout inflation uses the two-argument
 * form.
 */
package com.melretor.copd_congress.uicomponents;

import android.content.Context;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

import com.melretor.copd_congress.helper.FontManager;

/**
 * An AutoCompleteTextView that shows the font chosen by its "textFont" attribute (see FontManager).
 ***/
public class FontAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    public FontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        FontManager.applyFontAttribute(this, context, attrs);
    }

    public FontAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        FontManager.applyFontAttribute(this, context, attrs);
    }

    public FontAutoCompleteTextView(Context context) {
        super(context);

        // A view built in code has no AttributeSet, so null is passed as the attributes.
        FontManager.applyFontAttribute(this, context, null);
    }
}
