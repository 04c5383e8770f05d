/*
 * Runs the signed-in part of the app. On create, it routes to login if no user is saved; otherwise
 * it registers the messaging token, asks the server for config and builds the toolbar and side
 * drawer. Drawer menu rows swap the fragment shown in R.id.container, and activity results and
 * permission results are forwarded to that fragment. Chat notification extras from the launch
 * intent or a new intent become a NotificationVO that is delivered after a short delay. One shared
 * messageDialog serves both the forced-update prompt and the logout confirmation, and the two are
 * told apart by its tag.
 */
package com.gallanor.frankchat.controller.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.events.NotificationEvent;
import com.gallanor.frankchat.controller.fragments.BaseFrankChatFragment;
import com.gallanor.frankchat.controller.fragments.BlockListFragment;
import com.gallanor.frankchat.controller.fragments.ContactListFragment;
import com.gallanor.frankchat.controller.fragments.LoginFragment;
import com.gallanor.frankchat.controller.fragments.MainTabsFragment;
import com.gallanor.frankchat.controller.fragments.SettingsFragment;
import com.gallanor.frankchat.controller.server.WebServices;
import com.gallanor.frankchat.controller.utils.ContactsHolder;
import com.gallanor.frankchat.controller.utils.FrankAppUtils;
import com.gallanor.frankchat.model.responses.ConfigResponse;
import com.gallanor.frankchat.model.vos.NotificationVO;
import com.gallanor.frankchat.model.vos.User;
import com.gallanor.frankchat.view.utils.ValidationToast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;
import com.selbevik.easydriod.components.Response;
import com.selbevik.easydriod.easydialog.dialogs.MessageDialog;
import com.selbevik.easydriod.fragments.EasydroidFragment;
import com.selbevik.easydriod.interfaces.OnResponseReady;
import com.selbevik.easydriod.utils.AppUtils;

import java.io.File;
import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends EasydroidFragmentActivity {
    /**
     * Delay in milliseconds that handleNotification waits before it reads the intent extras.
     */
    private static final long TIME_TO_HANDLE_NOTIFICATION = 150;

    /**
     * Tags set on messageDialog; onDialogPositive and onDialogNegative compare getTag() against
     * them to know which prompt was answered.
     */
    private static final int TAG_FORCE_UPDATE = 1;
    private static final int TAG_LOGOUT = 2;

    /**
     * Read once in onCreate; every later method uses it without a null check, which holds because
     * onCreate returns right after logout() when it is null.
     */
    private User mUser;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    /**
     * Receives the user's code image at IMAGE_DIMEN by IMAGE_DIMEN, saves it to a file and then
     * starts sharing; an exception is only printed, so a failed save shows nothing to the user.
     */
    private SimpleTarget<Bitmap> mSimpleTarget = new SimpleTarget<Bitmap>(FrankAppUtils.IMAGE_DIMEN, FrankAppUtils.IMAGE_DIMEN) {
        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            //save the code image and share it
            try {
                FrankAppUtils.saveCodeToFile(mContext, resource);
                FrankAppUtils.shareUserCode(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        mUser = User.getUser(this);

        // With no saved user, the activity signs out and goes to LoginActivity, and the early
        // return skips setupView, so the drawer fields stay unset.
        if (mUser == null) {
            logout();
            return;
        }

        updateFirebaseToken();
        getConfig();
        setupView();

        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            // A launch from the recent-apps list carries the old extras again, so this check keeps
            // a past notification from being handled a second time.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                handleNotification(intent);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, no history-flag check is made here, because a new intent is always
        // freshly delivered.
        handleNotification(intent);
    }

    private void handleNotification(final Intent intent) {
        // The Handler is created on the main thread, so the Runnable runs on the UI thread after
        // TIME_TO_HANDLE_NOTIFICATION ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (intent.getExtras() != null) {
                    // Only intents that carry a chat id are treated as chat notifications; any
                    // field that is absent from the extras comes back as null from getString.
                    if (intent.hasExtra(NotificationVO.EXTRA_CHAT_ID)) {
                        NotificationVO notificationVO = new NotificationVO();
                        notificationVO.message = intent.getExtras().getString(NotificationVO.EXTRA_MESSAGE);
                        notificationVO.chatId = intent.getExtras().getString(NotificationVO.EXTRA_CHAT_ID);
                        notificationVO.chatToken = intent.getExtras().getString(NotificationVO.EXTRA_CHAT_TOKEN);
                        notificationVO.creatorUserId = intent.getExtras().getString(NotificationVO.EXTRA_CREATOR_USER_ID);
                        notificationVO.code = intent.getExtras().getString(NotificationVO.EXTRA_CODE);
                        notificationVO.mobileNumber = intent.getExtras().getString(NotificationVO.EXTRA_MOBILE_NUMBER);

                        // A visible MainTabsFragment gets the notification directly, and the
                        // EventBus post follows in every case, so subscribers elsewhere see it
                        // too.
                        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
                        if (f instanceof MainTabsFragment) {
                            ((MainTabsFragment) f).handleNotification(notificationVO);
                        }
                        EventBus.getDefault().post(new NotificationEvent(MainActivity.class, notificationVO));
                    }
                }
            }
        }, TIME_TO_HANDLE_NOTIFICATION);

    }

    @Override
    protected String getDefaultFragmentName() {
        return MainTabsFragment.class.getName();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The contact cache is filled only when it is empty, so coming back to this activity does
        // not reload it each time.
        if (ContactsHolder.isEmpty()) {
            ContactsHolder.setup(mContext);
        }
    }

    private void setupView() {
        // The toolbar icon and its drawer-opening click are set only when the base class provides
        // an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu_white));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDrawer();
                }
            });
        }
        prepareSideMenu();
        FrankAppUtils.cacheCode(mContext);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to whichever fragment fills R.id.container at that moment; if
        // the container is empty, the result is dropped.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f != null) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results follow the same rule: they reach only the fragment in R.id.container.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);

        if (f != null) {
            f.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void prepareSideMenu() {
        // These fields must be set before openDrawer or closeDrawer is called; all four menu rows
        // share one listener, which switches on the view id.
        navigationView = (NavigationView) findViewById(R.id.navigation);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.menu_contacts).setOnClickListener(mOnMenuItemClickListener);
        findViewById(R.id.menu_messages).setOnClickListener(mOnMenuItemClickListener);
        findViewById(R.id.menu_settings).setOnClickListener(mOnMenuItemClickListener);
        findViewById(R.id.menu_blocked).setOnClickListener(mOnMenuItemClickListener);

        // Users registered by phone see their number, user code and share action; all other users
        // see a get-your-account link whose action is the logout confirmation.
        if (mUser.isViaPhone()) {
            handlePhoneUser();
        } else {
            handleAnonymousUser();
        }
    }

    private void handleAnonymousUser() {
        findViewById(R.id.txt_get_your_account).setVisibility(View.VISIBLE);
        TextView txtHere = (TextView) findViewById(R.id.txt_here);
        txtHere.setVisibility(View.VISIBLE);
        txtHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This dialog can be cancelled, unlike the forced-update prompt; the TAG_LOGOUT
                // tag sends a positive answer down the logout path in onDialogPositive.
                messageDialog.setCancelable(true);
                messageDialog.setState(MessageDialog.STATE_ASKING, getString(R.string.msg_logout_confirmation))
                        .setNegative(R.string.no)
                        .setPositive(R.string.yes).setTag(TAG_LOGOUT).show();
            }
        });
    }

    private void handlePhoneUser() {
        ((TextView) findViewById(R.id.txt_phone)).setText(mUser.mobileNumber);
        TextView txtUserId = (TextView) findViewById(R.id.txt_user_id);
        txtUserId.setText(String.format("User Code : %s", mUser.code));
        txtUserId.setVisibility(View.VISIBLE);
        TextView txtShare = (TextView) findViewById(R.id.txt_share_code);
        txtShare.setVisibility(View.VISIBLE);
        txtShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check if the user code has already been downloaded.
                if (mUser.localCodeImagePath != null && new File(mUser.localCodeImagePath).exists()) {
                    FrankAppUtils.shareUserCode(mContext);
                } else {
                    // If no saved image file exists, the code is downloaded from codeUrl and
                    // decoded as ARGB_8888; mSimpleTarget then saves the image and shares it.
                    Glide.with(mContext).asBitmap()
                            .apply(new RequestOptions().format(DecodeFormat.PREFER_ARGB_8888))
                            .load(mUser.codeUrl)
                            .into(mSimpleTarget);
                }


            }
        });
        findViewById(R.id.layout_user_code).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AppUtils.copyToClipboard(mContext, mUser.code, true);
                ValidationToast.show(mContext, getString(R.string.msg_user_code_copied)).show();
                // Returning false leaves the long click unconsumed, so other long-click handling
                // on the view can still run.
                return false;
            }
        });
    }

    private View.OnClickListener mOnMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // This placeholder is kept only for ids that none of the cases below match; each
            // matched id replaces it.
            EasydroidFragment f = new BaseFrankChatFragment();
            switch (v.getId()) {
                case R.id.menu_contacts:
                    f = new ContactListFragment();
                    break;
                case R.id.menu_messages:
                    f = new MainTabsFragment();
                    break;
                case R.id.menu_settings:
                    f = new SettingsFragment();
                    break;
                case R.id.menu_blocked:
                    f = new BlockListFragment();
                    break;
                default:
                    break;
            }
            // The drawer closes first, and the fragment is replaced only when its class name
            // differs from the one shown. Tapping the current section, for example Messages while
            // MainTabsFragment is visible, just closes the drawer. A fragment is expected to be in
            // R.id.container.
            closeDrawer();
            Fragment fPresent = getSupportFragmentManager().findFragmentById(R.id.container);
            if (!fPresent.getClass().getName().equals(f.getClass().getName())) {
                moveToFragmentDelayed(f);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // An open drawer consumes the first back press. From the message tabs, back finishes every
        // activity in the task with the same affinity instead of going to earlier screens.
        if (closeDrawer()) return;

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof MainTabsFragment) {
            finishAffinity();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns true only when the drawer was open and a close was started, which lets onBackPressed
     * consume the press.
     */
    public boolean closeDrawer() {
        if (drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.closeDrawer(navigationView);
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the drawer was closed and an open was started.
     */
    public boolean openDrawer() {
        if (!drawerLayout.isDrawerOpen(navigationView)) {
            drawerLayout.openDrawer(navigationView);
            return true;
        }
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    /**
     * The local logout finishes on success and on failure alike, so a failed server call cannot
     * keep the user signed in on the device.
     */
    private OnResponseReady mOnLogoutResponseReady = new OnResponseReady() {
        @Override
        public void onSuccess(Response result) {
            onPostLogout();
        }

        @Override
        public void onFailure(Response result) {
            onPostLogout();
        }
    };

    /**
     * The outcome of the token update is not acted on in either case.
     */
    private OnResponseReady mOnFirebaseTokenUpdateResponseReady = new OnResponseReady() {

        @Override
        public void onFailure(Response result) {

        }

        @Override
        public void onSuccess(Response result) {

        }
    };

    private void updateFirebaseToken() {
        // The token is sent only when one is already available and the user has notifications
        // turned on; with a null token, nothing is sent.
        final String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && mUser.notifications) {
            sendRequest(WebServices.UPDATE_FIREBASE_TOKEN, mOnFirebaseTokenUpdateResponseReady, token);
        }

    }

    private void getConfig() {
        sendRequest(WebServices.CONFIG, new OnResponseReady() {
            @Override
            public void onSuccess(Response result) {
                // The cast expects the CONFIG request to yield a ConfigResponse. A forced update
                // shows a prompt that cannot be cancelled, and its Close button ends the app in
                // onDialogNegative.
                ConfigResponse response = (ConfigResponse) result.result;
                if (response.forceUpdate) {
                    messageDialog.setCancelable(false);
                    messageDialog.setState(MessageDialog.STATE_ASKING, getString(R.string.msg_force_update_message))
                            .setPositive(R.string.update).setNegative(R.string.close).setTag(TAG_FORCE_UPDATE).show();
                }
            }

            @Override
            public void onFailure(Response result) {

            }
        });
    }

    @Override
    public void onDialogPositive() {
        // The tag is checked first because both dialogs are shown in STATE_ASKING.
        if ((int) messageDialog.getTag() == TAG_FORCE_UPDATE) {
            // The dialog is not dismissed here, so the forced-update prompt stays up after the app
            // page is opened.
            FrankAppUtils.goToAppPage(mContext);
        } else if (messageDialog.getState() == MessageDialog.STATE_ASKING) {
            // switch the prompt to the loading state
            messageDialog.setState(MessageDialog.STATE_LOADING, getString(R.string.msg_logging_out));
            // The dialog stays in its loading state until mOnLogoutResponseReady calls
            // onPostLogout, which dismisses it.
            sendRequest(WebServices.LOGOUT, mOnLogoutResponseReady);
        } else {
            // In any other state, for example loading, a positive press just dismisses the dialog.
            messageDialog.dismiss();
        }
    }

    @Override
    public void onDialogNegative() {
        super.onDialogNegative();
        // Close on the forced-update prompt exits the app; other negative answers get only the
        // base handling.
        if ((int) messageDialog.getTag() == TAG_FORCE_UPDATE) {
            finishAffinity();
        }
    }

    /**
     * Used when no user is saved. Unlike onPostLogout, it makes no server call and does not call
     * User.logout, but it does delete the Firebase instance id.
     */
    private void logout() {
        //delete the firebase instance
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(FRAGMENT_NAME, LoginFragment.class.getName());
        startActivity(intent);
        finish();
    }

    /**
     * Runs after the LOGOUT request whatever its result: it dismisses the loading dialog, clears
     * the saved user, signs out of Firebase Auth, and opens LoginActivity on LoginFragment before
     * finishing this activity.
     */
    private void onPostLogout() {
        messageDialog.dismiss();
        User.logout(mContext);
        FirebaseAuth.getInstance().signOut();
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(FRAGMENT_NAME, LoginFragment.class.getName());
        startActivity(intent);
        finish();
    }
}
