package com.melretor.copd_congress.uicomponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melretor.copd_congress.helper.LayoutHelper;

/**
 * A simple FrameLayout component which performs a click event process on a non-movement touch event and tints its background with a grey layer.
 ***/
public class TouchFeedbackFrameLayout extends FrameLayout implements View.OnTouchListener {
    /**
     * Milliseconds. A release after 999 ms can still click; one at 1000 ms or later cannot.
     */
    private static final int MAX_CLICK_DURATION = 1000;
    /**
     * Compared with the distance between the press and release points. Any release at a distance
     * of 5 or more is treated as a drag.
     */
    private static final int MAX_CLICK_DISTANCE = 5;

    private long pressStartTime;
    private float pressedX;
    private float pressedY;

    /**
     * Initializes a new instance of the "TouchFeedbackFrameLayout". Sets the given touch listener to internally handle the click event behaviour.
     *
     * @param context The context as passed by Android.
     * @param attrs The AttributeSet of the XML tag defined in the layout.
     * @param defStyle The default style id.
     ***/
    public TouchFeedbackFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Initializes a new instance of the "TouchFeedbackFrameLayout". Sets the given touch listener to internally handle the click event behaviour.
     *
     * @param context The context as passed by Android.
     * @param attrs The AttributeSet of the XML tag defined in the layout.
     ***/
    public TouchFeedbackFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Initializes a new instance of the "TouchFeedbackFrameLayout". Sets the given touch listener to internally handle the click event behaviour.
     *
     * @param context The context as passed by Android.
     ***/
    public TouchFeedbackFrameLayout(Context context) {
        super(context);

        init();
    }

    /**
     * The TouchFeedbackFrameLayout initialisation routine. Sets touch listeners and styling options.
     ***/
    private void init() {
        this.setClickable(true);
        this.setEnabled(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        // Returning true for down and up in onTouch keeps FrameLayout's own touch handling from
        // running. performClick in onTouch is then the only click path.
        super.setOnTouchListener(this);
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
                // ARGB grey with alpha 0xAA. MULTIPLY darkens the background instead of covering
                // it.
                getBackground().setColorFilter( 0xAA999999, PorterDuff.Mode.MULTIPLY);

                this.pressStartTime = System.currentTimeMillis();
                this.pressedX = event.getX();
                this.pressedY = event.getY();

                break;
            case MotionEvent.ACTION_UP:
                // Removes the tint from ACTION_DOWN, whether or not a click follows.
                getBackground().setColorFilter(null);

                long pressDuration = System.currentTimeMillis() - pressStartTime;
                float distance = LayoutHelper.calculateDistance(pressedX, pressedY, event.getX(), event.getY());

                // Both limits must hold. A press that is held too long or moves too far only
                // removes the tint.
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
                // Moves and other actions are not consumed.
                returnValue = false;
        }

        return returnValue;
    }
}
