package com.melretor.copd_congress.uicomponents;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melretor.copd_congress.helper.LayoutHelper;

/**
 * A simple button component to handle touch events and change its background colour on touch.
 ***/
public class TouchFeedbackImageButton extends AppCompatImageButton implements View.OnTouchListener {
    /**
     * Milliseconds. A release after 999 ms can still click; one at 1000 ms or later cannot.
     */
    private static final int MAX_CLICK_DURATION = 1000;
    /**
     * Compared with the distance between the press and release points. A release at a distance of
     * 5 or more counts as a drag.
     */
    private static final int MAX_CLICK_DISTANCE = 5;

    private long pressStartTime;
    private float pressedX;
    private float pressedY;

    /**
     * Initializes a new instance of the "TouchFeedbackImageButton". Sets the given touch listener to internally handle the click event behaviour.
     *
     * @param context The context as passed by Android.
     * @param attrs The AttributeSet of the XML tag defined in the layout.
     * @param defStyle The default style id.
     ***/
    public TouchFeedbackImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.init();
    }

    /**
     * Initializes a new instance of the "TouchFeedbackImageButton". Sets the given touch listener to internally handle the click event behaviour.
     *
     * @param context The context as passed by Android.
     * @param attrs The AttributeSet of the XML tag defined in the layout.
     ***/
    public TouchFeedbackImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.init();
    }

    /**
     * Initializes a new instance of the "TouchFeedbackImageButton". Sets the given touch listener to internally handle the click event behaviour.
     *
     * @param context The context as passed by Android.
     ***/
    public TouchFeedbackImageButton(Context context) {
        super(context);

        this.init();
    }

    /**
     * The TouchFeedbackImageButton initialisation routine. Sets touch listeners and styling options.
     ***/
    private void init() {
        this.setClickable(true);
        this.setEnabled(true);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        // Fully transparent, so the image shows with no button background until it is pressed.
        this.setBackgroundColor(0x00000000);

        // Returning true for down and up keeps the normal touch handling from clicking.
        // performClick in onTouch is the only click source.
        super.setOnTouchListener(this);
    }

    /**
     * Catches onTouch event to trigger the background colour change in the layout.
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
                // Translucent grey (alpha 0x33) that replaces the background while pressed, unlike
                // the colour filter used by the other touch components.
                this.setBackgroundColor(0x33999999);

                this.pressStartTime = System.currentTimeMillis();
                this.pressedX = event.getX();
                this.pressedY = event.getY();

                break;
            case MotionEvent.ACTION_UP:
                // Restores the transparent background set in init.
                this.setBackgroundColor(0x00000000);

                long pressDuration = System.currentTimeMillis() - pressStartTime;
                float distance = LayoutHelper.calculateDistance(pressedX, pressedY, event.getX(), event.getY());

                // A click needs both a short press and little movement.
                if(pressDuration < MAX_CLICK_DURATION && distance < MAX_CLICK_DISTANCE) {
                    this.performClick();
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // A scrolling parent took the gesture: the press ends without a click.
                this.setBackgroundColor(0x00000000);
                returnValue = false;
                break;
            default:
                // Moves and other actions are not consumed.
                returnValue = false;
        }

        return returnValue;
    }
}
