/*
 * Shows one chat message with its sending time and turns web addresses and email addresses in the
 * text into links. The row is passed to attachLongClickListener rather than to a plain click
 * listener.
 */
package com.gallanor.frankchat.view.viewholders;

import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.controller.utils.DateUtils;
import com.gallanor.frankchat.model.vos.Message;
import com.selbevik.easydriod.EasydroidViewHolder;
import com.selbevik.easydriod.OnItemClickListener;
import com.selbevik.easydriod.model.ListItem;

import java.util.Date;

public class MessageViewHolder extends EasydroidViewHolder {
    private TextView mMessageTextView;
    private TextView mTimeTextView;

    public MessageViewHolder(View itemView, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        super(itemView, onItemClickCallback);
        mMessageTextView = (TextView) findViewById(R.id.txt_message);
        mTimeTextView = (TextView) findViewById(R.id.txt_time);

        attachLongClickListener(itemView);
    }

    @Override
    public void draw(ListItem listItem) {
        super.draw(listItem);
        Message message = (Message) listItem;
        mMessageTextView.setText(message.text);
        // createdAt is a number that Date reads as milliseconds since the epoch before DateUtils
        // formats it.
        mTimeTextView.setText(DateUtils.formatMessageTime(new Date(message.createdAt)));
        // Runs after setText because Linkify scans the text that the view already holds.
        Linkify.addLinks(mMessageTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    }
}
