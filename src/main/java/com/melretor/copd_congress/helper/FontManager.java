package com.melretor.copd_congress.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melretor.copd_congress.R;

/**
 * The FontManager handles creating a Typeface object from a given font index registered in this class.
 ***/
public class FontManager {
    /**
     * Attempts to create a Typeface object from the given context and font index. If no correct index was set it returns "null".
     * 
     * @param context The Android Context to create the Typeface in.
     * @param fontValue The index of the font type (set in the XML layout)
     * @return The fit Typeface object or "null" if no index was set correctly.
     ***/
    public static Typeface getFontFromValue(Context context, int fontValue) {
        // Every call loads the font file from assets again; nothing is cached between calls or
        // callers.
        Typeface returnFont = null;

        // Only 0 and 1 map to a font. Any other value falls through and null is returned.
        switch(fontValue) {
            case 0:
                returnFont = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Bd.otf");
                break;
            case 1:
                returnFont = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeueLTStd-Roman.otf");
                break;
        }

        return returnFont;
    }

    /**
     * Sets the font chosen by the view's "textFont" attribute (R.styleable.TextFont index 0,
     * default 0). The layout editor preview keeps the default typeface.
     *
     * @param view The text view to set the font on.
     * @param context The Android Context used to read the styled attributes and load the font.
     * @param attrs The attribute set of the view's XML tag, or "null" when created from code.
     ***/
    public static void applyFontAttribute(TextView view, Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextFont, 0, 0);

        try {
            if(!view.isInEditMode()) {
                view.setTypeface(getFontFromValue(context, a.getInteger(R.styleable.TextFont_textFont, 0)));
            }
        } finally {
            a.recycle();
        }
    }
}
