/*
 * Plays enter and leave animations on one view and tracks a four-state status so repeated show or
 * hide calls are ignored. Each start marks SHOWING or HIDING and keeps the end frame with
 * fill-after; the listener callbacks make the view visible 100 ms after any animation starts and,
 * at the end, settle on SHOWN or set the view GONE and settle on HIDDEN. Status starts as HIDDEN,
 * so the first show animates.
 */
package com.selbevik.easydriod.view;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import org.selbevik.easydroid.R;

public class ViewVisibilityHandler implements Animation.AnimationListener {

    private static final int SHOWN = 0;
    private static final int SHOWING = 1;
    private static final int HIDING = 2;
    private static final int HIDDEN = 3;
    private static final long DELAY = 100; // in ms
    private String tag;
    private int status;
    private View view;

    public ViewVisibilityHandler(View view) {
        tag = this.getClass().getSimpleName();
        status = HIDDEN;
        this.view = view;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void show() {
        show(R.anim.view_enter);
    }

    public void show(int animResource) {

        Log.i(tag, "show");

        // A show that is running or finished returns without restarting the animation.
        if (status == SHOWN || status == SHOWING) return;

        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animResource);
        animation.setAnimationListener(this);
        animation.setFillAfter(true);
        view.clearAnimation();
        view.startAnimation(animation);

        status = SHOWING;
    }

    public void hide(boolean immediate) {
        if (immediate) {
            // Marking the view as shown lets the guard in hide(int) pass even from HIDDEN or
            // HIDING, so the leave animation always plays.
            status = SHOWN;
        }

        hide(R.anim.view_leave);
    }

    public void hide() {
        hide(R.anim.view_leave);
    }

    public void hide(int animResource) {

        Log.i(tag, "hide");

        if (status == HIDDEN || status == HIDING) return;

        Animation animation = AnimationUtils.loadAnimation(view.getContext(), animResource);
        animation.setAnimationListener(this);
        animation.setFillAfter(true);
        view.clearAnimation();
        view.startAnimation(animation);

        status = HIDING;
    }

    @Override
    public void onAnimationStart(Animation animation) {


        // The no-argument Handler posts to the looper of the thread delivering this callback.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Runs for enter and leave animations alike, since this callback does not check
                // status.
                view.setVisibility(View.VISIBLE);
            }
        }, DELAY);

    }

    @Override
    public void onAnimationEnd(Animation animation) {

        if (status == SHOWING) {
            status = SHOWN;
        } else if (status == HIDING) {
            view.setVisibility(View.GONE);
            status = HIDDEN;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

        // Nothing to do
    }
}
