// Stand-in for the floatingsearchview library (the served one needs the old support library):
// FloatingSearchView, a search bar (an EditText and a progress spinner) over a list of
// suggestion rows. Typing fires the query listener, the keyboard's search action fires
// onSearchAction, focus changes fire the focus listener and a tap on a row fires
// onSuggestionClicked. Each row holds a left icon, the body text and a second, hidden text line
// whose id is the app's `subtitle` id (R.id.subtitle, found by name), and is handed to the
// bind callback.
package com.arlib.floatingsearchview;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import java.util.List;

public class FloatingSearchView extends LinearLayout {

    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);
    }

    public interface OnSearchListener {
        void onSuggestionClicked(SearchSuggestion searchSuggestion);

        void onSearchAction(String currentQuery);
    }

    public interface OnFocusChangeListener {
        void onFocus();

        void onFocusCleared();
    }

    private final EditText input;
    private final ProgressBar progress;
    private final LinearLayout suggestions;
    private OnQueryChangeListener onQueryChangeListener;
    private OnSearchListener onSearchListener;
    private OnFocusChangeListener onFocusChangeListener;
    private SearchSuggestionsAdapter.OnBindSuggestionCallback onBindSuggestionCallback;
    private String oldQuery = "";
    private boolean settingText;

    public FloatingSearchView(Context context) {
        this(context, null);
    }

    public FloatingSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The view itself takes the focus when the search focus is cleared.
        setFocusable(true);
        setFocusableInTouchMode(true);
        int gap = dp(8);

        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(Color.WHITE);
        bar.setElevation(dp(4));
        bar.setPadding(gap, 0, gap, 0);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bar.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(GONE);
        bar.addView(progress, new LayoutParams(dp(24), dp(24)));
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.setMargins(gap, gap, gap, 0);
        addView(bar, barParams);

        suggestions = new LinearLayout(context);
        suggestions.setOrientation(VERTICAL);
        suggestions.setBackgroundColor(Color.WHITE);
        suggestions.setElevation(dp(4));
        suggestions.setVisibility(GONE);
        LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listParams.setMargins(gap, 0, gap, 0);
        addView(suggestions, listParams);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newQuery = s.toString();
                String previous = oldQuery;
                oldQuery = newQuery;
                if (!settingText && onQueryChangeListener != null && !previous.equals(newQuery)) {
                    onQueryChangeListener.onSearchTextChanged(previous, newQuery);
                }
            }
        });
        input.setOnEditorActionListener((view, actionId, event) -> {
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && event.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
                return false;
            }
            if (onSearchListener != null) {
                onSearchListener.onSearchAction(input.getText().toString());
            }
            return true;
        });
        input.setOnFocusChangeListener((view, hasFocus) -> {
            if (onFocusChangeListener == null) {
                return;
            }
            if (hasFocus) {
                onFocusChangeListener.onFocus();
            } else {
                onFocusChangeListener.onFocusCleared();
            }
        });
    }

    public void setOnQueryChangeListener(OnQueryChangeListener listener) {
        onQueryChangeListener = listener;
    }

    public void setOnSearchListener(OnSearchListener listener) {
        onSearchListener = listener;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        onFocusChangeListener = listener;
    }

    public void setOnBindSuggestionCallback(SearchSuggestionsAdapter.OnBindSuggestionCallback callback) {
        onBindSuggestionCallback = callback;
    }

    /** Replaces the rows with one row per suggestion, in order. */
    public void swapSuggestions(List<? extends SearchSuggestion> newSearchSuggestions) {
        // Every swap discards all rows and builds them again as plain views, with no recycling or
        // animation; the library instead shows suggestions through a RecyclerView-backed adapter.
        suggestions.removeAllViews();
        for (int position = 0; position < newSearchSuggestions.size(); position++) {
            suggestions.addView(row(newSearchSuggestions.get(position), position));
        }
        suggestions.setVisibility(newSearchSuggestions.isEmpty() ? GONE : VISIBLE);
    }

    public void clearSuggestions() {
        suggestions.removeAllViews();
        suggestions.setVisibility(GONE);
    }

    public void showProgress() {
        progress.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    /** Takes the focus away from the text field (firing onFocusCleared) and closes the list and keyboard. */
    public void clearSearchFocus() {
        InputMethodManager keyboard = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {
            keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        suggestions.setVisibility(GONE);
        if (input.hasFocus()) {
            requestFocus();
            if (input.hasFocus()) {
                input.clearFocus();
            }
        }
    }

    /** Shows the text in the bar without firing the query listener. */
    public void setSearchBarTitle(CharSequence title) {
        settingText = true;
        input.setText(title);
        settingText = false;
    }

    private View row(SearchSuggestion item, int position) {
        Context context = getContext();
        int gap = dp(8);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(gap, gap, gap, gap);
        ImageView leftIcon = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(dp(24), dp(24));
        iconParams.setMargins(0, 0, gap * 2, 0);
        row.addView(leftIcon, iconParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        TextView body = new TextView(context);
        body.setTextColor(Color.BLACK);
        body.setText(item.getBody());
        texts.addView(body);
        TextView subtitle = new TextView(context);
        subtitle.setId(getResources().getIdentifier("subtitle", "id", context.getPackageName()));
        subtitle.setVisibility(GONE);
        texts.addView(subtitle);
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        row.setOnClickListener(view -> {
            if (onSearchListener != null) {
                onSearchListener.onSuggestionClicked(item);
            }
        });
        if (onBindSuggestionCallback != null) {
            onBindSuggestionCallback.onBindSuggestion(row, leftIcon, body, item, position);
        }
        return row;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
