package com.melretor.copd_congress.uicomponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melretor.copd_congress.helper.FontManager;
import com.melretor.copd_congress.helper.LayoutHelper;

/**
 * A simple button component to handle touch events and tint its background colour on touch.
 ***/
public class TouchFeedbackFontButton extends AppCompatButton implements View.OnTouchListener {
    /**
     * Milliseconds. A release after 1499 ms can still click; one at 1500 ms or later cannot.
     */
    private static final int MAX_CLICK_DURATION = 1500;
    /**
     * Compared with the distance between the press and release points. The limit is looser here
     * than in the other touch components (15 instead of 5).
     */
    private static final int MAX_CLICK_DISTANCE = 15;

    private long pressStartTime;
    private float pressedX;
    private float pressedY;

    /**
     * Initializes a new instance of the "TouchFeedbackFontButton". Sets the given touch listener to internally handle the click event behaviour.
     *
     * @param context The context as passed by Android.
     * @param attrs The AttributeSet of the XML tag defined in the layout.
     * @param defStyle The default style id.
     ***/
    public TouchFeedbackFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * Initializes a new instance of the "TouchFeedbackFontButton". Sets the given touch listener to internally handle the click event behaviour.
     *
     * @param context The context as passed by Android.
     * @param attrs The AttributeSet of the XML tag defined in the layout.
     ***/
    public TouchFeedbackFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    /**
     * Initializes a new instance of the "TouchFeedbackFontButton". Sets the given touch listener to internally handle the click event behaviour.
     *
     * @param context The context as passed by Android.
     ***/
    public TouchFeedbackFontButton(Context context) {
        super(context);

        init(context, null);
    }

    /**
     * The TouchFeedbackFontButton initialisation routine. Sets touch listeners and styling options.
     *
     * @param context The Android Context used to read the styled attributes and load the font.
     * @param attrs The attribute set to read the font value from.
     ***/
    private void init(Context context, AttributeSet attrs) {
        this.setClickable(true);
        this.setEnabled(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        // The view listens to its own touches. Returning true for down and up keeps the normal
        // touch handling from firing its own click, so performClick below is the only click
        // source.
        super.setOnTouchListener(this);

        // attrs is null when created from code; the font then defaults to FontManager's first one.
        FontManager.applyFontAttribute(this, context, attrs);

        getPaint().setLinearText(true);
    }

    /**
     * Catches onTouch event to trigger the colour tint routine in the layout.
     *
     * @param view The View that was touched (called from).
     * @param event The event's details.
     ***/
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean returnValue = true;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ARGB colour with alpha 0xAA. MULTIPLY darkens the existing background instead of
                // replacing it.
                getBackground().setColorFilter( 0xAA999999, PorterDuff.Mode.MULTIPLY);

                this.pressStartTime = System.currentTimeMillis();
                this.pressedX = event.getX();
                this.pressedY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Removes the tint added on ACTION_DOWN.
                getBackground().setColorFilter(null);

                long pressDuration = System.currentTimeMillis() - pressStartTime;
                float distance = LayoutHelper.calculateDistance(pressedX, pressedY, event.getX(), event.getY());

                // Both limits must hold. A long press or a drag releases the tint but sends no
                // click.
                if(pressDuration < MAX_CLICK_DURATION && distance < MAX_CLICK_DISTANCE) {
                    this.performClick();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // A scrolling parent took the gesture: the press ends without a click.
                getBackground().setColorFilter(null);
                returnValue = false;
                break;
            default:
                // Events other than down and up, such as moves, are not consumed.
                returnValue = false;
                break;
        }

        return returnValue;
    }
}
