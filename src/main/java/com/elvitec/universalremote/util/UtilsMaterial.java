/*
 * Turns the ripple of a MaterialButton on or off from code by setting the state of its
 * RippleDrawable background. Buttons with any other background are left unchanged.
 */
package com.elvitec.universalremote.util;

import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;

public class UtilsMaterial {

    public static void showRipple(MaterialButton button) {
        RippleDrawable rippleDrawable;
        if (button.getBackground() instanceof RippleDrawable) {
            rippleDrawable = (RippleDrawable) button.getBackground();
            // Pressed together with enabled is the state set that makes the ripple draw as if the
            // button were touched.
            rippleDrawable.setState(new int[]{
                android.R.attr.state_pressed,
                android.R.attr.state_enabled
            });
        }
    }

    public static void hideRipple(MaterialButton button) {
        RippleDrawable rippleDrawable;
        if (button.getBackground() instanceof RippleDrawable) {
            rippleDrawable = (RippleDrawable) button.getBackground();
            // An empty state set releases the pressed look.
            rippleDrawable.setState(new int[]{ });
        }
    }
}
