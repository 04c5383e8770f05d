/*
 * Binds a SearchItem to an editable search field, keeping the item's key in step with the text and
 * telling the item when the key changes or a search is requested. Typing calls triggerAlter after
 * each real change, and the keyboard's search action calls triggerSearch. draw points both
 * listeners at the current item before filling the field.
 */
package com.gallanor.frankchat.view.viewholders;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.gallanor.R;
import com.gallanor.frankchat.model.vos.SearchItem;
import com.selbevik.easydriod.EasydroidViewHolder;
import com.selbevik.easydriod.OnItemClickListener;
import com.selbevik.easydriod.model.ListItem;

/**
 * Search View Holder
 */
public class SearchViewHolder extends EasydroidViewHolder {

    private EditText mKeyEditText;
    private SearchItem mSearchItem;

    public SearchViewHolder(View itemView, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        super(itemView, onItemClickCallback);
        mKeyEditText = (EditText) findViewById(R.id.etxt_key);
        // Makes the keyboard show a search action, which the editor listener below checks for.
        mKeyEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mKeyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Comparing with the stored key skips the update when draw's setText puts back the
                // key the item already has, so rebinding does not call triggerAlter.
                if (mSearchItem != null && !mSearchItem.key.equals(s.toString())) {
                    mSearchItem.key = s.toString();
                    mSearchItem.triggerAlter();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mKeyEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    mSearchItem.triggerSearch();
                }
                // Returning false leaves the event to the field's default handling.
                return false;
            }
        });
    }

    @Override
    public void draw(ListItem listItem) {
        super.draw(listItem);
        mSearchItem = (SearchItem) listItem;
        // Setting the key, empty or not, moves the cursor to the end and clears a recycled
        // field's old text.
        mKeyEditText.setText(mSearchItem.key);
        mKeyEditText.setSelection(mKeyEditText.getText().length());
    }
}
