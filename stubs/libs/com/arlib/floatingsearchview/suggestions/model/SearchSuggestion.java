// Stand-in for the floatingsearchview library (the served one needs the old support library):
// SearchSuggestion, one row of the suggestion list; getBody() is its text.
package com.arlib.floatingsearchview.suggestions.model;

import android.os.Parcelable;

public interface SearchSuggestion extends Parcelable {
    String getBody();
}
