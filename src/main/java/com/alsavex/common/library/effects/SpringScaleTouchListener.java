/*
 * Shrinks a view while it is pressed and springs it back on release, using a Rebound spring whose
 * value moves toward 1 on press and toward 0 on release. The constructor builds the spring and a
 * listener that turns each spring update into the view's scale. onTouch only sets the spring's end
 * value, and subclasses implement onRelease for the tap action.
 */
package com.alsavex.common.library.effects;

import android.view.MotionEvent;
import android.view.View;

import com.alsavex.common.library.Logger;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public abstract class SpringScaleTouchListener implements View.OnTouchListener {

    private static double tension = 800;
    private static double friction = 20;
    View view;
    Spring spring;
    boolean debugLogging = false;

    public SpringScaleTouchListener(View view) {
        this.view = view;
        SpringSystem springSystem = SpringSystem.create();
        spring = springSystem.createSpring();
        SpringConfig config = new SpringConfig(tension, friction);
        spring.setSpringConfig(config);
        attachSpringListener(this.view);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Returning true consumes every event, so the view's own click handling never runs. A
        // cancelled gesture springs back without calling onRelease.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                spring.setEndValue(1);
                break;
            case MotionEvent.ACTION_UP:
                onRelease(view);
                spring.setEndValue(0);
                break;
            case MotionEvent.ACTION_CANCEL:
                spring.setEndValue(0);
                break;
        }
        return true;
    }

    protected abstract void onRelease(View view);

    public void attachSpringListener(final View view) {

        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                if (debugLogging) Logger.logDebug("SPRING", "onSpringUpdate ");
                // A value of 0 gives scale 1.0 and a value of 1 gives 1 - 0.5 = 0.5, so a full
                // press halves the view's size.
                float scale = 1 - (float) spring.getCurrentValue() * 0.5f;
                view.setScaleX(scale);
                view.setScaleY(scale);
            }

            @Override public void onSpringAtRest(Spring spring) {
                if (debugLogging) Logger.logDebug("SPRING", "onSpringAtRest");
            }

            @Override public void onSpringActivate(Spring spring) {
                if (debugLogging) Logger.logDebug("SPRING", "onSpringActivate");
            }

            @Override public void onSpringEndStateChange(Spring spring) {
                if (debugLogging) Logger.logDebug("SPRING", "onSpringEndStateChange");
            }
        });
    }
}
