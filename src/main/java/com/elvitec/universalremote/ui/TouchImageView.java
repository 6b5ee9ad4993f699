/*
 * Turns raw touch events into trackpad callbacks that a subclass implements. Every event first
 * feeds the scale detector; the switch then records the first finger's down point and whether a
 * second finger joined. A one-finger lift is classified by gesture, while a touch that ever had
 * two fingers reports only the detector's zoom steps. zoom persists between touches, so a new
 * pinch continues from the last level.
 */
package com.elvitec.universalremote.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The remote's trackpad. One finger: a tap, or a swipe in one of four directions, decided by the
 * longer axis of the move. Two fingers: a pinch, reported as zoom in or out within 1..maxZoom.
 * onPress and onRealise bracket every touch.
 */
public abstract class TouchImageView extends ImageView {

    private final ScaleGestureDetector scaleDetector;
    /**
     * The device's scaled slop in pixels; a lift within it on both axes counts as a tap.
     */
    private final int touchSlop;
    private float maxZoom = 1f;
    /**
     * The current zoom, kept within 1 to maxZoom. With the default maxZoom of 1, the clamp always
     * yields 1 and no zoom callback fires.
     */
    private float zoom = 1f;
    private float downX, downY;
    private boolean multiTouch;

    public TouchImageView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies by this step's factor and clamps. At zoom 2 with maxZoom 3, a factor
                // of 1.2 gives 2.4 and reports zoom in; at 3, any larger factor stays 3 and
                // reports nothing.
                float newZoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                if (newZoom != zoom) {
                    onTrackZoom(newZoom > zoom);
                    zoom = newZoom;
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                multiTouch = false;
                onPress();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                break;
            case MotionEvent.ACTION_UP:
                // A touch that ever had a second finger sends no tap or swipe, so lifting after a
                // pinch is not read as a swipe.
                if (!multiTouch) {
                    gesture(event.getX() - downX, event.getY() - downY);
                }
                onRealise();
                break;
            case MotionEvent.ACTION_CANCEL:
                onRealise();
                break;
        }
        // Always consumes the event, so the view keeps receiving the rest of the touch up to
        // ACTION_UP or ACTION_CANCEL.
        return true;
    }

    private void gesture(float dx, float dy) {
        // With a slop of 16, a move of (10, -5) is a tap and (40, -30) is a left-to-right swipe
        // because 40 exceeds 30. Moves with equal magnitudes beyond the slop fall to the vertical
        // branch.
        if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
            onTrackPadClick();
        } else if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) onLeftToRightSwipe(); else onRightToLeftSwipe();
        } else {
            if (dy > 0) onTopToBottomSwipe(); else onBottomToTopSwipe();
        }
    }

    public abstract void onTrackPadClick();

    public abstract void onBottomToTopSwipe();

    public abstract void onTopToBottomSwipe();

    public abstract void onLeftToRightSwipe();

    public abstract void onRightToLeftSwipe();

    public abstract void onPress();

    public abstract void onRealise();

    public abstract void onTrackZoom(boolean zoomIn);
}
