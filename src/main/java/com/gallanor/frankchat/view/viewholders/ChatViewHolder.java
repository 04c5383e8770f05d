/*
 * Draws one chat in the chat list: its title, styled by whether it has been seen, a contact line
 * with two-letter initials, the time of the last message and an optional menu icon. The contact
 * line text comes from the contact name for the chat's mobile number, then the number itself, then
 * the chat code. When none of these applies, the person image and initials give way to a logo.
 * Each view's visibility and the title's style are set on every draw, so a recycled holder keeps
 * none of these from its previous chat.
 */
package com.gallanor.frankchat.view.viewholders;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.utils.ContactsHolder;
import com.gallanor.frankchat.controller.utils.DateUtils;
import com.gallanor.frankchat.model.vos.Chat;
import com.selbevik.easydriod.EasydroidViewHolder;
import com.selbevik.easydriod.OnItemClickListener;
import com.selbevik.easydriod.model.ListItem;
import com.selbevik.easydriod.view.FontUtils;

public class ChatViewHolder extends EasydroidViewHolder {

    private TextView mInfoTextView;
    private TextView mTimeTextView;
    private TextView mTitleTextView;
    private TextView mInitialsTextView;
    private ImageView mPersonImageView;
    private ImageView mMoreImageView;
    private ImageView mLogoImageView;
    /**
     * Resolved once in the constructor, so draw does not look up the colour again for each row.
     */
    private int mPrimaryColor;

    public ChatViewHolder(View itemView, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        super(itemView, onItemClickCallback);
        mTitleTextView = (TextView) findViewById(R.id.txt_chat_title);
        mInfoTextView = (TextView) findViewById(R.id.txt_info);
        mTimeTextView = (TextView) findViewById(R.id.txt_time);
        mInitialsTextView = (TextView) findViewById(R.id.txt_name_initials);
        mPersonImageView = (ImageView) findViewById(R.id.img_person);
        mLogoImageView = (ImageView) findViewById(R.id.img_logo);
        mMoreImageView = (ImageView) findViewById(R.id.img_more);

        attachClickListener(itemView, mMoreImageView);
        mPrimaryColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
    }

    @Override
    public void draw(ListItem listItem) {
        super.draw(listItem);
        Chat chat = (Chat) listItem;
        mTitleTextView.setText(chat.title);
        // Unseen chats get the primary colour and the semi-bold font, while seen ones get black
        // and the regular font.
        mTitleTextView.setTextColor(chat.seen() ? Color.BLACK : mPrimaryColor);
        Typeface typeface = chat.seen()?
                FontUtils.getFont(getContext(), FontUtils.CustomFont.OPEN_SANS_REGULAR) : FontUtils.getFont(getContext(), FontUtils.CustomFont.OPEN_SANS_SEMI_BOLD);
        mTitleTextView.setTypeface(typeface);
        String info = null;
        if (chat.mobileNumber != null) {
            // A number with no matching contact name falls back to showing the number itself.
            info = ContactsHolder.getNameByPhone(chat.mobileNumber);
            if (info == null) {
                info = chat.mobileNumber;
            }
        } else if (chat.code != null) {
            info = chat.code;
        }

        if (info != null) {
            mInfoTextView.setText(info);
            mInfoTextView.setVisibility(View.VISIBLE);
            String initials;
            // Initials are the first two characters of the info text, or the whole text if it is
            // shorter; for example, a number shown as +4712 gives +4.
            if (info.length() > 2) {
                initials = info.substring(0, 2);
            } else {
                initials = info;
            }
            mInitialsTextView.setText(initials);
            mInitialsTextView.setVisibility(View.VISIBLE);
            mPersonImageView.setVisibility(View.VISIBLE);
            mLogoImageView.setVisibility(View.GONE);
        } else {
            mInfoTextView.setVisibility(View.GONE);
            mInitialsTextView.setVisibility(View.GONE);
            mPersonImageView.setVisibility(View.GONE);
            mLogoImageView.setVisibility(View.VISIBLE);
        }
        mTimeTextView.setText(DateUtils.formatMessageTime(chat.lastMessageDate));

        mMoreImageView.setVisibility(chat.hideMenu? View.GONE : View.VISIBLE);
    }
}
