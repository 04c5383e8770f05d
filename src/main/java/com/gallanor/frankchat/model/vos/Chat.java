/*
 * Models one chat as a list row: Gson fills the exposed fields from server JSON, while type and
 * hideMenu are set locally. Identity rests on id alone, so equality, hashing and merging by
 * copyFrom all key on it. The object crosses Android components as a Parcelable, and sorting with
 * compareTo orders chats by last message date, newest first. Read state is tracked per side: the
 * outgoing side uses lastOpenedMessageId1 and the incoming side lastOpenedMessageId2.
 */
package com.gallanor.frankchat.model.vos;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.gallanor.frankchat.controller.utils.DateUtils;
import com.gallanor.frankchat.view.ListItems;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.model.ListItemType;

public class Chat extends ListItem implements Parcelable, Comparable<Chat>
{
	/**
	 * Values of type; they choose which last-opened slot seen and makeSeen read and write.
	 */
	public static final int TYPE_OUT = 1;
	public static final int TYPE_IN  = 2;

	public boolean hideMenu;
	public int     type;


	@Expose
	@SerializedName("id")
	public String id;

	@Expose
	@SerializedName("token")
	public String token;

	@Expose
	@SerializedName("creator_user_id")
	public String creatorUserId;

	@Expose
	@SerializedName("with_user_id")
	public String withUserId;

	@Expose
	@SerializedName("hidden1")
	public String hidden1;

	@Expose
	@SerializedName("hidden2")
	public String hidden2;

	@Expose
	@SerializedName("closed_at")
	public String closedAt;

	@Expose
	@SerializedName("blocked_at")
	public String blockedAt;

	@Expose
	@SerializedName("last_opened_message_id1")
	public String lastOpenedMessageId1;

	@Expose
	@SerializedName("last_opened_message_id2")
	public String lastOpenedMessageId2;

	@Expose
	@SerializedName("opened_via")
	public String openedVia;

	@Expose
	@SerializedName("title")
	public String title;

	@Expose
	@SerializedName("last_message")
	public String lastMessage;

	@Expose
	@SerializedName("last_message_id")
	public String lastMessageId;

	@Expose
	@SerializedName("last_message_date")
	public String lastMessageDate;

	@Expose
	@SerializedName("indate")
	public String indate;

	@Expose
	@SerializedName("update_date")
	public String updateDate;

	@Expose
	@SerializedName("code")
	public String code;

	@Expose
	@SerializedName("mobile_number")
	public String mobileNumber;


	public Chat(String id)
	{
		this.id = id;
	}

	/**
	 * Requires a non-null id; matches equals, which also compares id only.
	 */
	@Override
	public int hashCode()
	{
		return id.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || (obj instanceof Chat && id.equals(((Chat) obj).id));
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field. hideMenu is not parceled, so it comes back false.
	 */
	protected Chat(Parcel in)
	{
		id = in.readString();
		token = in.readString();
		creatorUserId = in.readString();
		withUserId = in.readString();
		hidden1 = in.readString();
		hidden2 = in.readString();
		closedAt = in.readString();
		blockedAt = in.readString();
		lastOpenedMessageId1 = in.readString();
		lastOpenedMessageId2 = in.readString();
		openedVia = in.readString();
		title = in.readString();
		lastMessage = in.readString();
		lastMessageId = in.readString();
		lastMessageDate = in.readString();
		indate = in.readString();
		updateDate = in.readString();
		code = in.readString();
		mobileNumber = in.readString();
		type = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(id);
		dest.writeString(token);
		dest.writeString(creatorUserId);
		dest.writeString(withUserId);
		dest.writeString(hidden1);
		dest.writeString(hidden2);
		dest.writeString(closedAt);
		dest.writeString(blockedAt);
		dest.writeString(lastOpenedMessageId1);
		dest.writeString(lastOpenedMessageId2);
		dest.writeString(openedVia);
		dest.writeString(title);
		dest.writeString(lastMessage);
		dest.writeString(lastMessageId);
		dest.writeString(lastMessageDate);
		dest.writeString(indate);
		dest.writeString(updateDate);
		dest.writeString(code);
		dest.writeString(mobileNumber);
		dest.writeInt(type);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<Chat> CREATOR = new Creator<Chat>()
	{
		@Override
		public Chat createFromParcel(Parcel in)
		{
			return new Chat(in);
		}

		@Override
		public Chat[] newArray(int size)
		{
			return new Chat[size];
		}
	};

	/**
	 * Reports the CHAT kind from ListItems for this row.
	 */
	@Override
	public ListItemType getListItemType()
	{
		return ListItems.CHAT;
	}

	/**
	 * Seen when there is no last message, or when this side's slot holds the last message id.
	 * Example: type TYPE_IN, lastMessageId "9", lastOpenedMessageId2 "9" gives true; with "8" it
	 * gives false. A type other than the two constants gives false.
	 */
	public boolean seen()
	{
		return 
				(type == Chat.TYPE_OUT && (lastMessageId == null || lastMessageId.equals(lastOpenedMessageId1)))
				|| (type == Chat.TYPE_IN && (lastMessageId == null || lastMessageId.equals(lastOpenedMessageId2)));
	}

	/**
	 * Takes only the fields that change over a chat's life; id, token, users, title, code, number,
	 * type and the rest keep their current values.
	 */
	public void copyFrom(Chat other)
	{
		hidden1 = other.hidden1;
		hidden2 = other.hidden2;
		closedAt = other.closedAt;
		blockedAt = other.blockedAt;
		lastOpenedMessageId1 = other.lastOpenedMessageId1;
		lastOpenedMessageId2 = other.lastOpenedMessageId2;
		lastMessage = other.lastMessage;
		lastMessageId = other.lastMessageId;
		lastMessageDate = other.lastMessageDate;
		updateDate = other.updateDate;
	}

	/**
	 * Marks the last message as opened by copying its id into this side's slot; any type other
	 * than TYPE_OUT writes the second slot.
	 */
	public void makeSeen()
	{
		if(type == TYPE_OUT)
			lastOpenedMessageId1 = lastMessageId;
		else
			lastOpenedMessageId2 = lastMessageId;
	}

	/**
	 * Compares the other date to this one, so a later lastMessageDate sorts first: a chat from
	 * today comes before one from yesterday. Both dates are parsed by DateUtils.toDate.
	 */
	@Override
	public int compareTo(@NonNull Chat o)
	{
		return DateUtils.toDate(o.lastMessageDate).compareTo(DateUtils.toDate(lastMessageDate));
	}
}
