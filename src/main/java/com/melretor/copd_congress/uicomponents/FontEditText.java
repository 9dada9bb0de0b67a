/*
 * Every constructor lets the AppCompat base build the view and then hands it to
 * FontManager.applyFontAttribute with the attributes it received. Layout inflation goes through
 * the two-argument form.
 */
package com.melretor.copd_congress.uicomponents;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.melretor.copd_congress.helper.FontManager;

/**
 * An EditText that shows the font chosen by its "textFont" attribute (see FontManager).
 ***/
public class FontEditText extends AppCompatEditText {
    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        FontManager.applyFontAttribute(this, context, attrs);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        FontManager.applyFontAttribute(this, context, attrs);
    }

    public FontEditText(Context context) {
        super(context);

        // Built in code without XML attributes, so there is no AttributeSet to pass.
        FontManager.applyFontAttribute(this, context, null);
    }
}
