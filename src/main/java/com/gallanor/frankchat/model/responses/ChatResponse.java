/*
 * Reply envelope whose single chat is read by Gson from the "result" key.
 */
package com.gallanor.frankchat.model.responses;

import com.gallanor.frankchat.model.vos.Chat;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ChatResponse extends BaseResponse
{
	@Expose
	@SerializedName("result")
	public Chat chat;
}
