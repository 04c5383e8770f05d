/*
 * Reply envelope holding a list of chats under the "chats" key.
 */
package com.gallanor.frankchat.model.responses;

import com.gallanor.frankchat.model.vos.Chat;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChatsResponse extends BaseResponse
{
	/**
	 * Stays an empty list rather than null when the key is absent.
	 */
	@Expose
	@SerializedName("chats")
	public List<Chat> chatList = new ArrayList<>();
}
