/*
 * An email text field whose suggestion list is rebuilt on every text change. The text watcher
 * builds name-plus-domain entries from the fixed domain list and installs them as a new adapter,
 * and the view's own filtering then matches the typed text against them. One shared static switch
 * gates both the filtering and the dropdown.
 */
package com.lordavia.commonui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Email field that suggests common mail domains after the typed name ("bob" offers "bob@qq.com",
 * "bob@1" offers "bob@126.com", ...). No suggestions show while dropDownEnabled is false.
 */
public class AutoComplete extends AppCompatAutoCompleteTextView {
    /**
     * Static, so turning it off affects every instance in the process.
     */
    public static boolean dropDownEnabled = true;

    private static final String[] DOMAINS = {"@qq.com", "@163.com", "@126.com", "@gmail.com",
            "@outlook.com", "@hotmail.com", "@sina.com", "@yahoo.com", "@foxmail.com"};

    public AutoComplete(Context context) {
        this(context, null);
    }

    public AutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Suggestions are considered from the first typed character.
        setThreshold(1);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before the view's own filtering, which runs after the text changed.
                updateSuggestions(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void updateSuggestions(String text) {
        List<String> items = new ArrayList<>();
        int at = text.indexOf('@');
        // Empty text, or text starting with @, gets no suggestions, only an empty adapter.
        if (!text.isEmpty() && at != 0) {
            String name = at < 0 ? text : text.substring(0, at);
            String typedDomain = at < 0 ? "@" : text.substring(at);
            for (String domain : DOMAINS) {
                if (domain.startsWith(typedDomain) && !domain.equals(typedDomain)) {
                    items.add(name + domain);
                }
            }
        }
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, items));
    }

    @Override
    public boolean enoughToFilter() {
        // Gates the built-in filtering, so no list is computed while the switch is off.
        return dropDownEnabled && super.enoughToFilter();
    }

    @Override
    public void showDropDown() {
        // Also covers direct calls to showDropDown, not only those that come from filtering.
        if (dropDownEnabled) {
            super.showDropDown();
        }
    }
}
