/*
 * Binds a ChatTitleUserCode item to a row with a title field and a start button, copying each edit
 * of the title back into the item last drawn. The constructor looks up both views once and hands
 * the button to attachClickListener.
 */
package com.gallanor.frankchat.view.viewholders;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.gallanor.R;
import com.gallanor.frankchat.model.vos.ChatTitleUserCode;
import com.selbevik.easydriod.EasydroidViewHolder;
import com.selbevik.easydriod.OnItemClickListener;
import com.selbevik.easydriod.model.ListItem;

/**
 * Chat Title View Holder
 */
public class ChatTitleViewHolder extends EasydroidViewHolder {

    private EditText mTitleEditText;
    /**
     * Protected so the subclass's code watcher writes into the same item; it is null before the
     * first draw.
     */
    protected ChatTitleUserCode mChatTitleUserCode;
    private View mButtonView;

    public ChatTitleViewHolder(View itemView, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        super(itemView, onItemClickCallback);
        mTitleEditText = (EditText) findViewById(R.id.etxt_title);
        mButtonView = findViewById(R.id.btn_start);
        attachClickListener(mButtonView);

        mTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mChatTitleUserCode != null) {
                    mChatTitleUserCode.title = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void draw(ListItem listItem) {
        super.draw(listItem);
        // Stored before setText, whose change event runs the watcher, so the shown title is
        // written back into this item and not into the previous one.
        mChatTitleUserCode = (ChatTitleUserCode) listItem;
        // Set even when empty, so a recycled holder does not keep the previous item's text.
        mTitleEditText.setText(mChatTitleUserCode.title);
    }
}
