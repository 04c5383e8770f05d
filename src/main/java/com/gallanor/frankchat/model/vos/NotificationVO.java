/*
 * Carries a push notification's message and chat details as a list row that can be parcelled
 * between components. Gson maps the fields by their SerializedName keys, and each EXTRA_ constant
 * holds the same text as one of those keys.
 */
package com.gallanor.frankchat.model.vos;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.selbevik.easydriod.model.ListItem;

public class NotificationVO extends ListItem implements Parcelable
{

	public static final String EXTRA_MESSAGE = "message";

	public static final String EXTRA_CHAT_ID = "chat_id";
	public static final String EXTRA_CHAT_TOKEN = "chat_token";
	public static final String EXTRA_CREATOR_USER_ID = "creator_user_id";
	public static final String EXTRA_CODE = "code";
	public static final String EXTRA_MOBILE_NUMBER = "mobile_number";

	@SerializedName("message")
	public String message;

	@SerializedName("chat_id")
	public String chatId;

	@SerializedName("chat_token")
	public String chatToken;

	@SerializedName("creator_user_id")
	public String creatorUserId;

	@SerializedName("code")
	public String code;

	@SerializedName("mobile_number")
	public String mobileNumber;

	/**
	 * Lets Gson or callers create an empty instance and set fields afterwards.
	 */
	public NotificationVO()
	{

	}

	/**
	 * Fields are read in the same order writeToParcel writes them; both sides must change together
	 * or later fields shift.
	 */
	protected NotificationVO(Parcel in)
	{
		message = in.readString();
		chatId = in.readString();
		chatToken = in.readString();
		creatorUserId = in.readString();
		code = in.readString();
		mobileNumber = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(message);
		dest.writeString(chatId);
		dest.writeString(chatToken);
		dest.writeString(creatorUserId);
		dest.writeString(code);
		dest.writeString(mobileNumber);
	}

	/**
	 * No file descriptors are written, so no content flags apply.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<NotificationVO> CREATOR = new Creator<NotificationVO>()
	{
		@Override
		public NotificationVO createFromParcel(Parcel in)
		{
			return new NotificationVO(in);
		}

		@Override
		public NotificationVO[] newArray(int size)
		{
			return new NotificationVO[size];
		}
	};
}
