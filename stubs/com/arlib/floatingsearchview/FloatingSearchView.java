// Replacement for FloatingSearchView, whose served build needs the pre-AndroidX support library:
// a plain search field that reports each change of its text.
package com.arlib.floatingsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Is itself an EditText here, unlike the library's view, which is a layout wrapping its own query
 * field.
 */
public class FloatingSearchView extends EditText {

    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    private OnQueryChangeListener listener;
    private String oldQuery = "";

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldQuery = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onSearchTextChanged(oldQuery, s.toString());
                }
            }
        });
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
        this.listener = listener;
    }
}
