/*
 * Drives one message dialog through loading, question, plain-message and success or failure result
 * states by toggling shared views and starting animations. setupView looks up the views and loads
 * the animations once. setState then resets every view to its default before applying the chosen
 * state, so states can follow one another in any order. Button clicks go to the listener given at
 * construction, filtered by the current state and the base class's animation status. Setters
 * return the dialog so calls can be chained.
 */
package com.selbevik.easydriod.easydialog.dialogs;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevik.easydriod.easydialog.utils.OptAnimationLoader;
import com.selbevik.easydriod.easydialog.utils.SuccessTickView;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.selbevik.easydroid.R;

public class MessageDialog extends BaseDialog implements View.OnClickListener {

    public static final int STATE_LOADING = 1;//show progresswheel and message
    public static final int STATE_ASKING = 2;//show message and buttons
    public static final int STATE_MESSAGE = 3;//show message and positive button
    public static final int STATE_RESULT_SUCCESS = 4;//show success animation
    public static final int STATE_RESULT_FAILURE = 5;//show failure animation
    private TextView positiveButton;
    private TextView negativeButton;
    private TextView messageTextView;
    private ProgressWheel progressWheel;
    private LinearLayout buttonsLayout;
    private View buttonsSeparatorView;

    /**
     * Holds 0, which matches no state constant, until setState is first called; onClick reads it
     * to block clicks during loading.
     */
    private int mState;

    private FrameLayout mErrorFrame;
    private ImageView mErrorX;
    private Animation mErrorInAnim;
    private AnimationSet mErrorXInAnim;

    private SuccessTickView mSuccessTick;
    private AnimationSet mSuccessLayoutAnimSet;
    private Animation mSuccessBowAnim;
    private View mSuccessFrame;
    private View mSuccessRightMask;
    private View mSuccessLeftMask;

    public MessageDialog(Context context, View.OnClickListener onClickListener) {
        super(context, onClickListener);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_message;
    }

    @Override
    protected void setupView() {
        // The lookups below read dialogView and mTag from the base class, so they run after the
        // base setup.
        super.setupView();
        preparePositiveButton();
        prepareNegativeButton();
        messageTextView = (TextView) dialogView.findViewById(R.id.txt_msg);
        progressWheel = (ProgressWheel) dialogView.findViewById(R.id.progress_wheel);
        buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.layout_buttons);
        buttonsSeparatorView = dialogView.findViewById(R.id.view_sep2);

        prepareErrorCross();
        prepareSuccessTick();
    }

    private void prepareErrorCross() {
        mErrorFrame = (FrameLayout) dialogView.findViewById(R.id.error_frame);
        mErrorX = (ImageView) dialogView.findViewById(R.id.error_x);
        mErrorInAnim = OptAnimationLoader.loadAnimation(getContext(), R.anim.dialog_error_frame_in);
        // The cast needs the animation resource's root to be a set; any other root throws
        // ClassCastException here.
        mErrorXInAnim = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.dialog_error_x_in);
    }

    private void prepareSuccessTick() {
        // The success masks later take the first two animations of this set, so it must hold at
        // least two.
        mSuccessLayoutAnimSet = (AnimationSet) OptAnimationLoader.loadAnimation(getContext(), R.anim.dialog_success_mask_layout);
        mSuccessBowAnim = OptAnimationLoader.loadAnimation(getContext(), R.anim.dialog_success_bow_roate);
        mSuccessTick = (SuccessTickView) dialogView.findViewById(R.id.success_tick);
        mSuccessFrame = dialogView.findViewById(R.id.success_frame);
        mSuccessLeftMask = mSuccessFrame.findViewById(R.id.mask_left);
        mSuccessRightMask = mSuccessFrame.findViewById(R.id.mask_right);
    }

    private void prepareNegativeButton() {
        negativeButton = (TextView) dialogView.findViewById(R.id.btn_negative);
        negativeButton.setOnClickListener(this);
        // Both buttons carry the same tag, so a shared listener sees the dialog's tag on whichever
        // button was clicked.
        negativeButton.setTag(mTag);
    }

    private void preparePositiveButton() {
        positiveButton = (TextView) dialogView.findViewById(R.id.btn_positive);
        positiveButton.setOnClickListener(this);
        positiveButton.setTag(mTag);
    }

    @Override
    public void onClick(View v) {
        // clicks are only delivered once the dialog animation has settled and no loading is in progress
        if (null != mOnClickListener && animationStatus == STATUS_EXPANDED && mState != STATE_LOADING) {
            mOnClickListener.onClick(v);
        }
    }

    /**
     * text is a string resource id, resolved to a String and passed to the overload below.
     */
    public MessageDialog setState(int state, int text) {
        return setState(state, getContext().getString(text));
    }

    public MessageDialog setState(int state, String msg) {
        // The state is stored before the views change, so onClick sees the new state at once.
        this.mState = state;

        // Clearing every view first means only the case below decides what differs from the
        // default layout.
        reset();

        switch (state) {
            case STATE_LOADING: {

                // INVISIBLE rather than GONE keeps the buttons' space, so the dialog keeps its
                // size while the wheel spins.
                positiveButton.setVisibility(View.INVISIBLE);
                negativeButton.setVisibility(View.INVISIBLE);
                buttonsSeparatorView.setVisibility(View.INVISIBLE);

                messageTextView.setText(msg);
                progressWheel.setVisibility(View.VISIBLE);
                progressWheel.spin();
                break;
            }
            case STATE_ASKING: {
                messageTextView.setText(msg);
                break;
            }
            case STATE_MESSAGE: {
                buttonsSeparatorView.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                messageTextView.setText(msg);
                break;
            }
            case STATE_RESULT_SUCCESS: {
                buttonsSeparatorView.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                messageTextView.setText(msg);
                mSuccessFrame.setVisibility(View.VISIBLE);
                // Index 0 goes to the left mask and index 1 to the right; a set with fewer than
                // two children throws IndexOutOfBoundsException.
                mSuccessLeftMask.startAnimation(mSuccessLayoutAnimSet.getAnimations().get(0));
                mSuccessRightMask.startAnimation(mSuccessLayoutAnimSet.getAnimations().get(1));
                mSuccessTick.startTickAnim();
                mSuccessRightMask.startAnimation(mSuccessBowAnim);
                break;
            }
            case STATE_RESULT_FAILURE: {
                buttonsSeparatorView.setVisibility(View.GONE);
                negativeButton.setVisibility(View.GONE);
                messageTextView.setText(msg);
                mErrorFrame.setVisibility(View.VISIBLE);
                mErrorFrame.startAnimation(mErrorInAnim);
                mErrorX.startAnimation(mErrorXInAnim);
                break;
            }
            // An unknown state keeps the reset layout with both buttons shown and leaves the
            // message text unchanged.
            default:
                break;
        }
        return this;
    }


    private void reset() {
        buttonsLayout.setVisibility(View.VISIBLE);
        buttonsSeparatorView.setVisibility(View.VISIBLE);

        positiveButton.setVisibility(View.VISIBLE);
        negativeButton.setVisibility(View.VISIBLE);

        // The wheel is stopped as well as hidden so a spin from an earlier loading state does not
        // carry on.
        progressWheel.stopSpinning();
        progressWheel.setVisibility(View.GONE);

        // Clearing animations lets the next success or failure state replay its entry animations
        // from the start.
        mErrorX.clearAnimation();
        mErrorFrame.clearAnimation();
        mErrorFrame.setVisibility(View.GONE);

        mSuccessTick.clearAnimation();
        mSuccessLeftMask.clearAnimation();
        mSuccessRightMask.clearAnimation();
        mSuccessFrame.setVisibility(View.GONE);
    }

    /**
     * Returns 0 if setState was never called.
     */
    public int getState() {
        return mState;
    }

    public boolean isSuccess() {
        // True only for STATE_RESULT_SUCCESS; every other state, including failure, gives false.
        return mState == STATE_RESULT_SUCCESS;
    }

    /**
     * text is a string resource id; positiveButton is found in setupView, so it must have run
     * first.
     */
    public MessageDialog setPositive(int text) {
        positiveButton.setText(text);
        return this;
    }

    /**
     * Same as setPositive; in the message and result states the negative button is hidden anyway.
     */
    public MessageDialog setNegative(int text) {
        negativeButton.setText(text);
        return this;
    }
}
