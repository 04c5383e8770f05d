/*
 * Extends the chat title row with a user code field and a second entry point, the
 * start-with-contact text, and this holder makes both visible. It reuses the parent's title field,
 * start button and stored item, and adds a watcher that copies each code edit into that same item.
 */
package com.gallanor.frankchat.view.viewholders;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallanor.R;
import com.selbevik.easydriod.OnItemClickListener;
import com.selbevik.easydriod.model.ListItem;

public class ChatTitleWithCodeViewHolder extends ChatTitleViewHolder {

    private EditText mCodeEditText;
    private TextView mStartWithContactTextView;
    private LinearLayout mOrLayout;

    public ChatTitleWithCodeViewHolder(View itemView, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        super(itemView, onItemClickCallback);

        // Runs after super, so the parent's views and click wiring are in place before the code
        // field and the extra views are shown.
        prepareCodeEditText();
        mOrLayout = (LinearLayout) findViewById(R.id.layout_or);
        mOrLayout.setVisibility(View.VISIBLE);
        mStartWithContactTextView = (TextView) findViewById(R.id.txt_start_with_contact);
        mStartWithContactTextView.setVisibility(View.VISIBLE);

        // Passed to attachClickListener in the same way as the parent's start button.
        attachClickListener(findViewById(R.id.txt_start_with_contact));
    }

    private void prepareCodeEditText() {
        mCodeEditText = (EditText) findViewById(R.id.etxt_user_code);
        mCodeEditText.setVisibility(View.VISIBLE);

        mCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The item is null until the first draw, so edits made before then are not stored
                // anywhere.
                if (mChatTitleUserCode != null) {
                    mChatTitleUserCode.code = s.toString();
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
        // This relies on super.draw having already cast and stored the item. An empty code is set
        // too, so the recycled field does not keep the previous one.
        mCodeEditText.setText(mChatTitleUserCode.code);
    }


}
