/*
 * Shows one contact's name and phone number in a list row. The constructor finds both text views
 * once and hands the whole row to attachClickListener; draw casts each bound item to Contact and
 * copies its two fields into them.
 */
package com.gallanor.frankchat.view.viewholders;

import android.view.View;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.model.vos.Contact;
import com.selbevik.easydriod.EasydroidViewHolder;
import com.selbevik.easydriod.OnItemClickListener;
import com.selbevik.easydriod.model.ListItem;

public class ContactViewHolder extends EasydroidViewHolder {
    private TextView mNameTextView;
    private TextView mPhoneTextView;

    public ContactViewHolder(View itemView, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        super(itemView, onItemClickCallback);
        mNameTextView = (TextView) findViewById(R.id.txt_name);
        mPhoneTextView = (TextView) findViewById(R.id.txt_phone);

        attachClickListener(itemView);
    }

    @Override
    public void draw(ListItem listItem) {
        super.draw(listItem);
        Contact contact = (Contact) listItem;
        mNameTextView.setText(contact.name);
        mPhoneTextView.setText(contact.phone);
    }
}
