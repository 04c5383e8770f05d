/*
 * Base fragment that ties common UI helpers and network requests to the fragment lifecycle.
 * onCreate prepares the message dialog, the handlers, the task map and the toolbar height.
 * onViewCreated picks up the root view, footer, toolbar and loading view. Requests run as
 * HttpEasyDroid tasks stored in a map keyed by a hash of the URL, and onDestroyView cancels them
 * all together with any pending delayed navigation. Once initAppBar attaches an AppBarLayout,
 * offset changes track scroll direction, pad the footer and, after a short delay, snap the bar
 * fully open or closed. The response, reload and dialog callbacks are empty or only dismiss the
 * dialog; subclasses override them.
 */
package com.selbevik.easydriod.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.easydialog.dialogs.BaseDialog;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.interfaces.AdaptableTitle;
import com.selbevik.easydriod.interfaces.OnResponseReady;
import com.selbevik.easydriod.model.WebService;
import com.selbevik.easydriod.server.HttpEasyDroid;
import com.selbevik.easydriod.utils.AppUtils;
import com.selbevik.easydriod.utils.HashUtils;
import com.selbevik.easydriod.view.LoadingUtils;

import org.selbevik.easydroid.R;

import java.util.HashMap;
import java.util.Map;

public class EasydroidFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, OnResponseReady, LoadingUtils.OnReloadListener, BaseDialog.OnClickListener {

    public String TAG = EasydroidFragment.class.getSimpleName();

    public static final int DIRECTION_UP = -1;
    public static final int DIRECTION_DOWN = 1;

    /**
     * Milliseconds before a snap check runs after an offset change, and between repeated checks
     * while sDown is true.
     */
    public static final int TOOLBAR_DELAY = 50;
    /**
     * Milliseconds that goBackDelayed waits before pressing back.
     */
    public static final int DURATION_TO_GO_BACK = 250;

    protected View root;
    protected View footerView;
    protected Toolbar toolbar;
    protected LoadingUtils loadingUtils;
    protected AppBarLayout mAppBarLayout;
    protected MessageDialog messageDialog;

    //region Request Related Variables
    protected boolean mPendingRequest;
    /**
     * Running requests keyed by URL hash, plus hash-and-identity keys for unfinished tasks that a
     * newer request pushed out; created in onCreate.
     */
    protected Map<String, HttpEasyDroid> tasks;
    //endregion

    private Snackbar snackbar;
    /**
     * Reused across showToast calls, so a new message replaces the text of the toast already shown
     * instead of stacking a second one.
     */
    private Toast toast;

    protected Handler delayHandler;

    /**
     * All three flags are cleared in onDestroyView; in this class only viewCreated is ever set, in
     * onViewCreated.
     */
    protected boolean visible;
    protected boolean viewCreated;
    protected boolean hasBeenSelected;

    //region Toolbar Collapse Logic
    public static boolean lockToolbar;
    /**
     * Static, so it is shared by every instance. While true, appBarRunnable keeps rescheduling
     * itself instead of snapping.
     */
    public static boolean sDown;
    /**
     * Action bar height in pixels, read from the theme. It stays 0 if the attribute does not
     * resolve.
     */
    private int toolbarHeight;
    /**
     * Last vertical offset reported by the AppBarLayout: 0 when fully expanded, more negative as
     * the bar collapses.
     */
    protected int appBarOffset;
    /**
     * Sign of the last offset change: -1 when collapsing further, 1 when expanding. These values
     * equal DIRECTION_UP and DIRECTION_DOWN.
     */
    protected int appDirection;
    protected Handler appBarHandler = new Handler();
    private Runnable appBarRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("DIR", "Direction: " + appDirection);
            if (sDown) {
                appBarHandler.postDelayed(this, TOOLBAR_DELAY);
            } else {
                // Snaps to whichever end is nearer. With a 168 px toolbar, an offset of -60
                // expands the bar (60 < 84), and -100 collapses it.
                if (Math.abs(appBarOffset) < toolbarHeight / 2) {
                    setAppBarExpanded(true);
                } else {
                    setAppBarExpanded(false);
                }
            }
        }
    };
    //endregion

    //region Lifecycle methods
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the concrete subclass's simple name, so log tags identify the subclass rather than
        // this base class.
        TAG = getClass().getSimpleName();

        tasks = new HashMap<>();

        delayHandler = new Handler();

        initMessageDialog();

        TypedValue tv = new TypedValue();
        // Resolves the theme's actionBarSize and converts it to pixels; the value is used for the
        // snap threshold and the footer padding.
        if (getActivity().getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, tv, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
    }

    /**
     * Sends the dialog's positive and negative button clicks to onDialogPositive and
     * onDialogNegative; clicks on any other view are ignored.
     */
    private void initMessageDialog() {
        messageDialog = new MessageDialog(getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_positive) {
                    onDialogPositive();
                } else if (v.getId() == R.id.btn_negative) {
                    onDialogNegative();
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        root = view;
        // Optional: stays null when the layout has no layout_footer view, and
        // onAppbarOffsetChanged then skips the padding.
        footerView = root.findViewById(R.id.layout_footer);
        prepareToolbar();
        viewCreated = true;
        initLoadingUtils();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Expands the app bar on every resume, but only if initAppBar has attached one.
        setAppBarExpanded(true);
    }
    //endregion

    /*
     * Toolbar Logic
     * */
    protected void prepareToolbar() {
        // The layout may have no toolbar. The activity's action bar is replaced only when a
        // toolbar is found and the activity is an AppCompatActivity.
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);

        if (getActivity() instanceof AppCompatActivity && toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
    }
    /*
     * Loading Utils Logic
     * */

    protected void initLoadingUtils() {
        // Null when the layout has no loading_utils view; the title and state setters below then
        // do nothing.
        loadingUtils = (LoadingUtils) root.findViewById(R.id.loading_utils);
        if (loadingUtils != null) {
            loadingUtils.setOnReloadListener(this);
        }
    }

    /**
     * Registered as the loading view's reload listener in initLoadingUtils; empty by default.
     */
    @Override
    public void onReload() {
    }

    protected void setLoadingUtilsTitle(int resId) {
        if (loadingUtils != null) {
            loadingUtils.setTitle(resId);
        }
    }

    protected void setLoadingUtilsState(LoadingUtils.State state) {
        if (loadingUtils != null) {
            loadingUtils.setState(state);
        }
    }
    /*
     * Move To Another Fragment
     * */

    protected void moveToFragment(@NonNull Fragment fragment) {
        // Defaults to R.id.container and adds the transaction to the back stack.
        moveToFragment(fragment, R.id.container, true);
    }

    /**
     * @param fragment   Fragment to show.  not null
     * @param container  id of the container , default (R.id.container)
     * @param addToStack true to add into backstack , false to replace the current one .
     */
    protected void moveToFragment(@NonNull Fragment fragment, int container, boolean addToStack) {
        if (getActivity() == null) {
            return;
        }

        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Enter and exit animations, then the same pair for popping the back stack.
        ft.setCustomAnimations(R.anim.slide_enter, R.anim.slide_leave, R.anim.slide_enter, R.anim.slide_leave);
        ft.replace(container, fragment, null);

        if (addToStack)
            ft.addToBackStack(null);

        ft.commit();
    }

    /**
     * Set while a delayed move is pending. Further delayed moves are dropped until it runs or
     * onDestroyView clears the flag.
     */
    protected boolean isNavigating;

    /**
     * A move that takes a delay to resolve.
     *
     * @param fragment   Fragment to show.  not null
     * @param container  id of the container , default (R.id.container)
     * @param addToStack true to add into backstack , false to replace the current one .
     */
    protected void moveToFragment(@NonNull final Fragment fragment, final int container, final boolean addToStack, int delay) {
        if (isNavigating) {
            return;
        }
        isNavigating = true;
        // Clears the flag before moving, so the next delayed move can be scheduled; delay is in
        // milliseconds.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isNavigating = false;
                moveToFragment(fragment, container, addToStack);
            }
        }, delay);
    }

    @Override
    public void onDestroyView() {
        // Cancels requests and removes pending delayed moves before the view goes, so those moves
        // cannot navigate after destruction.
        cancelTasks();
        delayHandler.removeCallbacksAndMessages(null);
        isNavigating = false;

        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        if (loadingUtils != null) {
            loadingUtils.removeLoading();
        }
        // Resets the view flags so a recreated view starts out not visible and not selected.
        visible = false;
        viewCreated = false;
        hasBeenSelected = false;
        super.onDestroyView();
    }

    /**
     * @param stringId Toast Resource id.
     */
    protected void showToast(int stringId) {
        if (isDetached() || !isAdded()) {
            return;
        }
        // getString needs the fragment to be attached, which is why the check comes before it.
        showToast(getString(stringId));
    }

    protected void showToast(String string) {
        showToast(string, Toast.LENGTH_SHORT);
    }

    protected void showToast(String string, int length) {
        if (isDetached() || !isAdded()) {
            return;
        }
        // The toast is built once, with a placeholder text and the first call's length. Later
        // calls only change the text, so a different length argument has no effect.
        if (toast == null) {
            toast = Toast.makeText(getActivity(), R.string.app_name, length);
        }
        toast.setText(string);
        toast.show();
    }

    protected void onFailed() {
        onFailed(R.string.error_failed);
    }

    protected void onFailed(int stringId) {
        if (getActivity() == null) {
            return;
        }
        // Shows the connection error instead of the given message whenever no network connection
        // is reported.
        showToast(!AppUtils.isNetworkConnected(getActivity()) ?
                R.string.error_check_connection : stringId);
    }

    protected void disableHorizontalScrolling(EditText... editTexts) {
        for (EditText editText : editTexts) {
            editText.setHorizontallyScrolling(false);
        }
    }

    protected void goBackDelayed() {
        // Uses a new Handler rather than delayHandler, so onDestroyView does not remove it. The
        // null check covers detachment in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        }, DURATION_TO_GO_BACK);
    }

    protected void showPermissionSnackbar() {
        // Uses root as the anchor view, so this must be called only after onViewCreated.
        snackbar = Snackbar.make(root, "Allow Permission", Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(getContext(), R.color.ed_colorPrimary));
        snackbar.setAction("Allow", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                onAllowClicked();
            }
        });
        snackbar.show();
    }

    protected void onAllowClicked() {
    }

    /**
     * Unchecked cast: the caller's expected type decides T, and a mismatch throws
     * ClassCastException where the result is used.
     */
    protected <T extends View> T findViewById(@IdRes int id) {
        return (T) root.findViewById(id);
    }
    /*
    * Communication with activity.
    * */

    /**
     * @param id Title resource id.
     */
    public void setActionbarTitle(int id) {
        setActionbarTitle(getString(id));
    }

    /**
     * @param title Title string
     */
    public void setActionbarTitle(String title) {
        // Only activities that implement AdaptableTitle receive the title; with any other
        // activity, the call does nothing.
        if (getActivity() instanceof AdaptableTitle) {
            ((AdaptableTitle) getActivity()).setActionbarTitle(title);
        }
    }


    /**
     * Listener for requests sent without an explicit one; empty by default.
     */
    @Override
    public void onSuccess(Response response) {

    }

    @Override
    public void onFailure(Response response) {

    }

    //region AppBar Logic
    public void onAppbarOffsetChanged(int verticalOffset) {
        if (appBarOffset != verticalOffset) {
            // Example: moving from -20 to -50 gives signum(-30) = -1, and moving from -50 to -20
            // gives 1.
            appDirection = (int) Math.signum(verticalOffset - appBarOffset);
            appBarOffset = verticalOffset;
            if (mAppBarLayout != null) {
                appBarHandler.removeCallbacks(appBarRunnable);

                // Any earlier pending snap was just removed, so only the latest offset snaps. No
                // snap is scheduled at the fully expanded end (0) or the fully collapsed end
                // (-toolbarHeight).
                if (verticalOffset != 0 && verticalOffset != -toolbarHeight) {
                    appBarHandler.postDelayed(appBarRunnable, TOOLBAR_DELAY);
                }
            }
        }
        if (footerView != null) {
            // The footer's bottom padding follows the bar. With a 168 px toolbar it is 168 when
            // expanded, 108 at offset -60, and 0 when fully collapsed.
            footerView.setPadding(0, 0, 0, toolbarHeight + verticalOffset);
        }
    }

    public int getAppBarOffset() {
        return appBarOffset;
    }

    public void setAppBarOffset(int appBarOffset) {
        this.appBarOffset = appBarOffset;
    }

    /**
     * Until this runs with a non-null layout, no offset listener is registered and
     * setAppBarExpanded does nothing.
     */
    protected void initAppBar(AppBarLayout appBarLayout) {
        if (appBarLayout != null) {
            mAppBarLayout = appBarLayout;
            // Remove any existing listeners, then re-add
            mAppBarLayout.removeOnOffsetChangedListener(this);
            mAppBarLayout.addOnOffsetChangedListener(this);
        }
    }

    public void onPageSelected() {

    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (appBarLayout == null) {
            return;
        }
        // With the lock set and the bar last seen fully expanded, any move away is undone without
        // animation, and the stored offset stays 0.
        if (lockToolbar && appBarOffset == 0 && appBarOffset != verticalOffset) {
            mAppBarLayout.setExpanded(true, false);
        } else {
            onAppbarOffsetChanged(verticalOffset);
        }
    }

    protected void setAppBarExpanded(boolean expanded) {
        if (mAppBarLayout != null) {
            mAppBarLayout.setExpanded(expanded, true);
        }
    }

    //endregion

    /*
    * Animation
    * */
    public static boolean isAnimationDisabled = false;

    @Override
    public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {

        // Static switch that affects every instance: a zero-length anonymous Animation replaces
        // all transitions.
        if (isAnimationDisabled) {
            Animation noAnimation = new Animation() {
            };
            noAnimation.setDuration(0);
            return noAnimation;
        }

        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        // Uses a hardware layer only for the length of the animation and resets it to none at the
        // end. When the superclass returns no animation, nextAnim is loaded here instead.
        if (root != null && root.isHardwareAccelerated()) {
            if (anim == null && nextAnim != 0) {
                anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            }
            if (anim != null) {
                root.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        root.setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                });
            }
        }
        return anim;
    }
    /*
    * Requests Method
    * */

    protected void sendRequest(WebService webService, String... params) {
        // Each shorter overload fills in empty header or file maps, or this fragment as the
        // listener, and ends in the five-argument form.
        sendRequest(webService, new HashMap<String, String>(), params);
    }

    protected void sendRequest(WebService webService, OnResponseReady responseListener, String... params) {
        sendRequest(webService, new HashMap<String, String>(), responseListener, params);
    }

    protected void sendRequest(WebService webService, Map<String, String> headersMap, String... params) {
        sendRequest(webService, headersMap, this, params);
    }

    protected void sendRequest(WebService webService, Map<String, String> headersMap, OnResponseReady responseListener, String... params) {
        sendRequest(webService, headersMap, new HashMap<String, String>(), responseListener, params);
    }

    protected void sendRequest(WebService webService, Map<String, String> headersMap, Map<String, String> filesMap, OnResponseReady responseListener, String... params) {
       // Headers and files are set before the call. The same params build the URL key and are
       // passed to call.
       HttpEasyDroid httpEasyDroid = new HttpEasyDroid(webService, responseListener);

       httpEasyDroid.setHeaders(headersMap);

       httpEasyDroid.setFiles(filesMap);

        String fullUrl = webService.getFullUrl(params);

        // Requests are keyed by a hash of the full URL. An earlier task with the same URL that is
        // still running stays in the map under a key of its own, so cancelTasks still reaches it.
        String requestKey = HashUtils.calcHash1(fullUrl);

        // Example: two sends to one URL while the first is still running leave the first task
        // under key plus its hashCode and the second under the key. An older task that has already
        // finished is simply dropped from the map.
        HttpEasyDroid older = tasks.put(requestKey, httpEasyDroid);
        if (older != null && !older.isFinished())
            tasks.put(requestKey + older.hashCode(), older);

       httpEasyDroid.call(params);
    }

    protected void cancelTask(WebService webService, String... params) {
        // Finds the task only if HttpEasyDroid.getRequestKey produces the same key that
        // sendRequest stored.
        cancelTask(HttpEasyDroid.getRequestKey(webService, params));
    }

    protected void cancelTask(String key) {
        // Cancels only the task stored under exactly this key; earlier displaced tasks for the
        // same URL keep running. The entry stays in the map.
        HttpEasyDroid httpEasyDroid = tasks.get(key);
        if (httpEasyDroid != null) {
            httpEasyDroid.cancel();
        }
    }

    protected void cancelTasks() {
        // Also clears the pending flag. The map is emptied after every task is cancelled, so later
        // requests start with no entries.
        mPendingRequest = false;
        for (String key : tasks.keySet()) {
            if (tasks.get(key) != null) {
                tasks.get(key).cancel();
            }
        }
        tasks.clear();
    }

    @Override
    public void onDialogPositive() {
        // Default handling only dismisses the dialog; an override has to call super or dismiss the
        // dialog itself.
        messageDialog.dismiss();
    }

    @Override
    public void onDialogNegative() {
        messageDialog.dismiss();
    }
}
