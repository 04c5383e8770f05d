/*
 * Custom RelativeLayout that overlays content with either a spinning loader or a message made of
 * an icon and a title, chosen by a State value. init inflates the layout and wraps the message
 * view and the spinner in visibility handlers that setState uses to animate them in and out. Error
 * and empty states make the whole view clickable; a tap then switches back to LOADING and asks the
 * registered OnReloadListener to reload, except that a connection error while still offline only
 * blinks the message.
 */
package com.selbevik.easydriod.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbevik.easydriod.utils.AppUtils;

import org.selbevik.easydroid.R;

public class LoadingUtils extends RelativeLayout {

    /**
     * The icon and title ids for the three message states are public and read at each transition,
     * so changing them affects the next setState call.
     */
    public int connectionErrorImageResId = R.drawable.ic_no_connection;

    public int noDataImageResId = R.drawable.ic_empty;

    public int unknownErrorImageResId = R.drawable.ic_error;

    public int connectionErrorTitleResId = R.string.error_no_internet_connection;

    public int noDataTitleResId = R.string.error_no_data;

    public int unknownErrorTitleResId = R.string.error_unknown_error;

    /**
     * Starts at DONE, so a first setState(DONE) does nothing.
     */
    private State mState = State.DONE;

    private View messageView;
    private ViewVisibilityHandler messageViewHandler;

    private OnReloadListener mOnReloadListener;
    private Loading mLoading;
    private TextView titleTextView;
    private ImageView iconImageView;
    private ViewVisibilityHandler loadingViewHandler;

    public LoadingUtils(Context context) {
        super(context);
        init();
    }

    public LoadingUtils(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingUtils(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each constructor runs this; the layout must contain the ids layout_message, txt_title,
     * img_icon and loading, the last one a Loading view.
     */
    private void init() {
        inflate(getContext(), R.layout.custom_loading_utils, this);
        messageView = findViewById(R.id.layout_message);

        prepareMessage();
        prepareLoading();

        messageViewHandler = new ViewVisibilityHandler(messageView);
        loadingViewHandler = new ViewVisibilityHandler(mLoading);
    }

    /**
     * Stops the spinner and detaches it from its parent view.
     */
    public void removeLoading() {
        mLoading.stopSpinning();
        mLoading.setVisibility(GONE);
        ViewGroup parent = (ViewGroup) mLoading.getParent();
        parent.removeView(mLoading);
    }

    private void prepareMessage() {
        titleTextView = (TextView) findViewById(R.id.txt_title);
        iconImageView = (ImageView) findViewById(R.id.img_icon);
    }

    private void prepareLoading() {
        mLoading = (Loading) findViewById(R.id.loading);
    }

    public void setOnReloadListener(OnReloadListener onReloadListener) {
        mOnReloadListener = onReloadListener;
    }

    public State getState() {
        return mState;
    }

    /**
     * The title is written after the state change because the error states set their default title
     * inside setState, so this title wins; when the state is unchanged only the title changes, and
     * for LOADING or DONE it only alters the hidden message.
     */
    public void setState(State state, int title) {
        setState(state);
        titleTextView.setText(title);
    }

    public void setTitle(int title) {
        titleTextView.setText(title);
    }

    public void setState(State state) {
        // Repeating the current state returns at once, so animations are not replayed and the
        // shown text is not reset.
        if (mState == state)
            return;

        mState = state;
        switch (mState) {
            case LOADING:
                mLoading.spin();
                messageViewHandler.hide(R.anim.view_leave);
                loadingViewHandler.show(R.anim.view_enter);
                // Clearing the listener leaves clickability on, since setOnClickListener with a
                // listener turns it on, hence the explicit setClickable(false).
                setOnClickListener(null);
                setClickable(false);
                break;

            case NO_CONNECTION:
                mLoading.stopSpinning();
                set(connectionErrorImageResId
                        , connectionErrorTitleResId);
                messageViewHandler.show(R.anim.view_enter);
                loadingViewHandler.hide(R.anim.view_leave);
                // While an error message is shown, a tap anywhere on this view goes to
                // onRootClickListener.
                setOnClickListener(onRootClickListener);
                break;

            case NO_DATA:
                mLoading.stopSpinning();
                set(noDataImageResId, noDataTitleResId);
                messageViewHandler.show(R.anim.view_enter);
                loadingViewHandler.hide(R.anim.view_leave);
                setOnClickListener(onRootClickListener);
                break;

            case ERROR:
                mLoading.stopSpinning();
                set(unknownErrorImageResId, unknownErrorTitleResId);
                messageViewHandler.show(R.anim.view_enter);
                loadingViewHandler.hide(R.anim.view_leave);
                setOnClickListener(onRootClickListener);
                break;

            case DONE:
                mLoading.stopSpinning();
                messageViewHandler.hide(R.anim.view_leave);
                loadingViewHandler.hide(R.anim.view_leave);
                setOnClickListener(null);
                setClickable(false);
                break;
        }
    }

    /**
     * Does nothing without a reload listener. When offline in NO_CONNECTION it only blinks the
     * message; otherwise the state becomes LOADING before onReload runs, so the listener starts
     * from the loading state.
     */
    private OnClickListener onRootClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnReloadListener != null) {
                if (mState == State.NO_CONNECTION && !AppUtils.isNetworkConnected(getContext())) {
                    LoadingUtils.this.blinkMessage();
                } else {
                    LoadingUtils.this.setState(State.LOADING);
                    mOnReloadListener.onReload();
                }
            }
        }
    };

    /**
     * clearAnimation stops a blink still running, so repeated taps restart it from the beginning.
     */
    private void blinkMessage() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        messageView.clearAnimation();
        messageView.startAnimation(anim);
    }

    public void set(int icon, int title) {
        iconImageView.setImageResource(icon);
        titleTextView.setText(title);
    }

    public void setMessageVisibility(int visibility, int icon, int title) {
        iconImageView.setImageResource(icon);
        titleTextView.setText(title);
        setMessageVisibility(visibility);
    }

    /**
     * Changes the message visibility directly without touching mState or the click listener;
     * showing the message also hides the spinner.
     */
    public void setMessageVisibility(int visibility) {
        messageView.setVisibility(visibility);
        if (visibility == VISIBLE)
            mLoading.setVisibility(GONE);
    }

    public enum State {
        LOADING, NO_DATA, NO_CONNECTION, ERROR, DONE
    }

    public interface OnReloadListener {
        void onReload();
    }

}
