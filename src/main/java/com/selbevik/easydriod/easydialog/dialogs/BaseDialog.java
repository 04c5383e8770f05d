/*
 * Base for full-screen dialogs whose content container can grow out of, and shrink back into, a
 * rectangle on screen. The constructor inflates the subclass layout and sizes the container,
 * onCreate installs it, and onShow either scales the container from 0 to 1 around the rectangle's
 * centre or, with no rectangle, shows it at once. The animationStatus field moves from READY
 * through EXPANDING to EXPANDED, and dismissal by touch only takes effect once it is EXPANDED;
 * CustomDialog checks the same field before passing on clicks. dismiss and cancel both play a
 * shrinking animation before the real dismissal.
 */
package com.selbevik.easydriod.easydialog.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import org.selbevik.easydroid.R;

public abstract class BaseDialog extends AlertDialog implements DialogInterface.OnShowListener, Animation.AnimationListener, DialogInterface.OnDismissListener {

    /**
     * Values of animationStatus; STATUS_READY is set only in the constructor.
     */
    public static final int STATUS_READY = 0;
    public static final int STATUS_EXPANDING = 1;
    public static final int STATUS_EXPANDED = 2;

    /**
     * Share of the screen width given to the container; a 1080-pixel screen gives (int)(1080 *
     * .93f) = 1004.
     */
    public static final float DEFAULT_X_FACTOR = .93f;

    protected int animationStatus;
    protected Object mTag;
    protected View dialogView;
    protected View containerView;
    protected View.OnClickListener mOnClickListener;
    /**
     * Screen rectangle the dialog grows from and shrinks into; null means no scale animation.
     */
    protected Rect mRect;
    protected int scWidth, scHeight;

    public BaseDialog(Context context, View.OnClickListener listener) {
        super(context, R.style.TransDialog);
        animationStatus = STATUS_READY;
        mOnClickListener = listener;
        // setupView is overridable and runs during construction, so subclass fields it assigns
        // must not have initializers, which would run afterwards and overwrite them.
        setupView();
    }

    protected void setupView() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        scWidth = displayMetrics.widthPixels;
        scHeight = displayMetrics.heightPixels;
        // Inflated without a parent; onCreate later installs it with setView.
        dialogView = LayoutInflater.from(getContext()).inflate(getLayoutResId(), null, false);
        prepareContainerView();
    }

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setView has to come before super.onCreate, where AlertDialog builds its content.
        setView(dialogView);
        setOnShowListener(this);
        setOnDismissListener(this);
        if (getWindow() != null)
            getWindow().getAttributes().windowAnimations = getWindowAnimation();
        super.onCreate(savedInstanceState);
    }

    protected int getWindowAnimation() {
        return R.style.DialogAnimationVertical;
    }

    protected void prepareContainerView() {
        containerView = dialogView.findViewById(R.id.container);
        // Layouts without a view with id container get no sizing and no outside-touch handling.
        if (containerView == null)
            return;
        /// init the containerView size.
        containerView.getLayoutParams().width = (int) (scWidth * getXFactor());
        containerView.getLayoutParams().height = scHeight;
        containerView.requestLayout();
        /// the view should be touchable
        allowCancelOnTouchOutside(true);
    }

    protected float getXFactor() {
        return DEFAULT_X_FACTOR;
    }

    /**
     * @param flag true ==> to give the dialog view above touch events. otherwise this view won't be touchable (default is true)
     */
    protected void allowCancelOnTouchOutside(boolean flag) {
        if (containerView == null)
            return;
        if (flag) {
            containerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Touches on the container dismiss only after expansion has finished and while
                    // cancelableWhenTouchOutside is still set.
                    if (animationStatus == STATUS_EXPANDED && cancelableWhenTouchOutside)
                        BaseDialog.this.dismiss();
                }
            });
        } else
            containerView.setClickable(false);
    }

    /**
     * Read by the click listener at touch time, so a later setCanceledOnTouchOutside(false) takes
     * effect even though the listener stays attached.
     */
    private boolean cancelableWhenTouchOutside = true;

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        cancelableWhenTouchOutside = cancel;
        allowCancelOnTouchOutside(cancel);
        super.setCanceledOnTouchOutside(cancel);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Turning cancelling off this way also turns off dismissal by touching the container.
        setCanceledOnTouchOutside(cancelable);
        super.setCancelable(cancelable);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // With a rectangle the container is made visible by onAnimationStart, 100 ms after the
        // scale animation begins.
        if (mRect != null) {
            animateDelayed();
        } else {
            if (containerView != null)
                containerView.setVisibility(View.VISIBLE);
            animationStatus = STATUS_EXPANDED;
        }
    }

    private void animateDelayed() {
        // Waits 100 ms after the window shows, then grows the container from scale 0 to 1 over 350
        // ms with this dialog as listener.
        containerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                animate(BaseDialog.this, 0, 1, 350);
            }
        }, 100);
    }

    private void animate(Animation.AnimationListener animationListener, float start, float end, int duration) {
        // Without a rectangle there is nothing to animate, so a dismiss goes straight to the
        // platform dismissal.
        if (mRect == null) {
            super.dismiss();
            return;
        }
        // The pivot is the rectangle's centre as a fraction of the screen size, applied relative
        // to the container; a rectangle centred at x = 270 on a 1080-pixel screen gives pivotX
        // 0.25.
        final float pivotX = (float) mRect.centerX() / (float) scWidth;
        final float pivotY = (float) mRect.centerY() / (float) scHeight;

        ScaleAnimation scaleAnimation = new ScaleAnimation(start, end, start, end, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        scaleAnimation.setDuration(duration);
        // Keeps the end scale after the animation, so a collapsed container stays at scale 0 until
        // the dialog closes.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setAnimationListener(animationListener);
        // Stops any running animation first, so a dismiss during expansion replaces it and shrinks
        // from scale 1.
        containerView.clearAnimation();
        containerView.startAnimation(scaleAnimation);
    }

    public void setRect(View view) {
        Rect rect = new Rect();
        // The global visible rectangle is the on-screen area of the view that is not clipped.
        view.getGlobalVisibleRect(rect);
        setRect(rect);
    }

    public void setRect(Rect rect) {
        mRect = rect;
    }

    public BaseDialog setTag(Object tag) {
        this.mTag = tag;
        return this;
    }

    public Object getTag() {
        return mTag;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Status stays EXPANDING for the whole run, so clicks are ignored until onAnimationEnd.
        animationStatus = STATUS_EXPANDING;
        containerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                containerView.setVisibility(View.VISIBLE);
            }
        }, 100);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        animationStatus = STATUS_EXPANDED;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Hides the container once the dialog closes, so a later show with a rectangle only
        // reveals it when its animation starts.
        if (containerView != null)
            containerView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void dismiss() {
        // Shrinks from 1 to 0 over 200 ms; the real dismissal runs in collapseAnimationListener at
        // the end, or at once without a rectangle.
        animate(collapseAnimationListener, 1, 0, 200);
    }

    @Override
    public void cancel() {
        // Routed through the same collapse as dismiss.
        animate(collapseAnimationListener, 1, 0, 200);
    }

    private Animation.AnimationListener collapseAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Calls AlertDialog's dismiss, bypassing the override that would animate again.
            BaseDialog.super.dismiss();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Nothing for repeat
    }

    /**
     * Callback for the positive and negative buttons of a dialog, implemented by
     * EasydroidActivity.
     */
    public interface OnClickListener {

        void onDialogPositive();

        void onDialogNegative();
    }
}
