/*
 * Reply envelope carrying a user under "result".
 */
package com.gallanor.frankchat.model.responses;

import com.gallanor.frankchat.model.vos.User;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserResponse extends BaseResponse
{
    @Expose
    @SerializedName("result")
    public User user;

    /**
     * True only when the success flag is set and a user with a non-zero id came back.
     */
    public boolean isSuccess ()
    {
        return success && user != null && user.id != 0;
    }
}
