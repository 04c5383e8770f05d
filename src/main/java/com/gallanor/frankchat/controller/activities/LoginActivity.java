/*
 * Supplies only the activity_login layout resource to its fragment-hosting base activity.
 */
package com.gallanor.frankchat.controller.activities;

import com.gallanor.R;
import com.selbevik.easydriod.activities.EasydroidFragmentActivity;

public class LoginActivity extends EasydroidFragmentActivity {


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }


}
