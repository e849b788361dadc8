// Stand-in for the floatingsearchview library (the served one needs the old support library):
// SearchSuggestionsAdapter, here only the home of OnBindSuggestionCallback, which
// FloatingSearchView calls for each suggestion row it builds.
package com.arlib.floatingsearchview.suggestions;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public final class SearchSuggestionsAdapter {
    private SearchSuggestionsAdapter() {
    }

    public interface OnBindSuggestionCallback {
        void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition);
    }
}
