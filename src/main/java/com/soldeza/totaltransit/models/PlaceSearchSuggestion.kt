/*
 * Wraps a SearchResult as a FloatingSearchView suggestion that shows the result title and marks
 * entries that come from history. It implements Parcelable through writeToParcel and the CREATOR
 * field.
 */
package com.soldeza.totaltransit.models

import android.os.Parcel
import android.os.Parcelable

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion

class PlaceSearchSuggestion : SearchSuggestion {
    constructor(result:SearchResult, history:Boolean = false) {
        searchResult = result
        isHistory = history
    }

    /**
     * Reads searchResult, which the result-taking constructor assigns.
     */
    override fun getBody(): String {
        return searchResult.title
    }

    lateinit var searchResult:SearchResult
    var isHistory:Boolean = false;

    constructor(source: Parcel) {
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the title and then the history flag as 1 or 0, so a reader must take them back in
     * that same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(searchResult.title)
        dest.writeInt(if (isHistory) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlaceSearchSuggestion?> = object : Parcelable.Creator<PlaceSearchSuggestion?> {
            override fun createFromParcel(parcel: Parcel): PlaceSearchSuggestion {
                return PlaceSearchSuggestion(parcel)
            }

            override fun newArray(size: Int): Array<PlaceSearchSuggestion?> {
                return arrayOfNulls(size)
            }
        }
    }
}
