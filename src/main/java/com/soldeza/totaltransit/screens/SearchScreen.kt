/*
 * Each edit of the text field starts a new search round. A round records its trimmed query in
 * lastQuery, clears the results gathered so far and sends three requests at once. Answers are
 * merged on the UI thread in a fixed order: three-word names, stops, then places. The list
 * therefore grows as each source answers, and answers for an older query are dropped. Tapping a
 * row ends the screen; a three-word row first fetches its full result, which then takes the same
 * path.
 */
package com.soldeza.totaltransit.screens

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson

import com.soldeza.totaltransit.R
import com.soldeza.totaltransit.models.SearchResult
import com.soldeza.totaltransit.static_.Global
import com.soldeza.totaltransit.static_.HttpRequest
import com.soldeza.totaltransit.static_.LocationHelper
import com.soldeza.totaltransit.static_.l10n
import com.soldeza.totaltransit.static_.setOnClick
import com.soldeza.totaltransit.ui.BaseActivity
import com.soldeza.totaltransit.ui.TransitIcon
import com.soldeza.totaltransit.ui.UIUtils

/**
 * Searches places, stops and three-word names as the query changes. The chosen result is left in
 * Global.searchResult for the screen that opened this one (Plan trip, Favourites), which reads it in
 * its onResume.
 */
class SearchScreen : BaseActivity() {

    /**
     * Offered while the field is empty: the current location when known, then the result passed in.
     */
    private var defaultResults: List<SearchResult> = emptyList()

    /**
     * Responses for any other query than this one are dropped.
     */
    private var lastQuery = ""

    /**
     * Keyed by "w3w", "stops" or "places"; each response replaces only its own entry.
     */
    private val currentSearchResults: MutableMap<String, List<SearchResult>> = mutableMapOf()
    /**
     * Set when any of the three requests of the current round fails, and reset by each new round;
     * it only chooses which message shows when the merged list ends up empty.
     */
    private var searchFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // The caller may pass a "title" extra; without it the generic search title is used.
        val title = intent.getStringExtra("title") ?: l10n.text("[screens_search_title]")
        UIUtils.setScreenTheme(this, title, R.color.plantripPrimary, R.color.plantripDark)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The current location, when known, is listed first, ahead of any result passed in.
        val results = mutableListOf<SearchResult>()
        if (Global.currentLocation != null) {
            results.add(SearchResult().fromCurrentLocation())
        }
        val passedInSearchResult = intent.getStringExtra("passedInSearchResult")
        if (passedInSearchResult != null) {
            val passedIn = Gson().fromJson(passedInSearchResult, SearchResult::class.java)
            // The current location is already offered above.
            if (passedIn.id != "userLocation") {
                results.add(passedIn)
            }
        }
        defaultResults = results
        // These rows show before anything is typed, and again whenever the field is cleared.
        showResults(defaultResults)

        findViewById<EditText>(R.id.txtSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // afterTextChanged fires on every edit, so each keystroke starts a full round of
                // three requests.
                search(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the place, stop and three-word searches side by side, as the Home search does.
     */
    private fun search(query: String) {
        // After trimming, "bus " and "bus" are the same query, and text of only spaces counts as
        // empty and brings back the default rows.
        val trimmedQuery = query.trim()
        lastQuery = trimmedQuery
        // Clearing before sending keeps results of the previous query out of the new merge.
        currentSearchResults.clear()
        searchFailed = false

        if (trimmedQuery.isEmpty()) {
            showResults(defaultResults)
            return
        }

        // The same location is sent with all three requests to bias their results by distance.
        val distanceBiasLocation = LocationHelper.lastKnownLocation(true)

        // On success the callbacks hand back a query, which resultsReceived compares with
        // lastQuery; the failure callbacks use the trimmedQuery captured here instead.
        HttpRequest.placeAutocomplete(trimmedQuery, distanceBiasLocation, { query, searchResults ->
            resultsReceived(query, "places", searchResults, false)
        }, { _ ->
            resultsReceived(trimmedQuery, "places", emptyList(), true)
        })

        HttpRequest.searchStops(trimmedQuery, distanceBiasLocation, { query, searchResults ->
            resultsReceived(query, "stops", searchResults, false)
        }, {
            resultsReceived(trimmedQuery, "stops", emptyList(), true)
        })

        HttpRequest.what3WordsSearch(trimmedQuery, distanceBiasLocation, { query, searchResults ->
            resultsReceived(query, "w3w", searchResults, false)
        }, { _ ->
            resultsReceived(trimmedQuery, "w3w", emptyList(), true)
        })
    }

    /**
     * The callbacks come on a background thread; the results are merged on the UI thread. Once both
     * the place and stop searches have answered with nothing, the error text is shown.
     */
    private fun resultsReceived(query: String, key: String, searchResults: List<SearchResult>, failed: Boolean) {
        runOnUiThread {
            // For example, after typing "ki" then "kin", a late answer for "ki" meets lastQuery
            // "kin" and is dropped.
            if (query != lastQuery) {
                return@runOnUiThread
            }

            // Each source writes only its own key, so a later answer replaces nothing from the
            // other sources.
            currentSearchResults[key] = searchResults
            if (failed) searchFailed = true

            val results = mutableListOf<SearchResult>()
            results.addAll(currentSearchResults["w3w"] ?: emptyList())
            results.addAll(currentSearchResults["stops"] ?: emptyList())
            results.addAll(currentSearchResults["places"] ?: emptyList())

            // Only the places and stops answers decide the empty state. If stops has answered with
            // nothing while places is still pending, an empty list is shown, not an error.
            if (results.isEmpty() && currentSearchResults.containsKey("places") && currentSearchResults.containsKey("stops")) {
                // The network text wins if any source failed this round, even when the others
                // simply found nothing.
                showError(if (searchFailed) l10n.text("[network_error]") else l10n.text("[screens_no_results]"))
                return@runOnUiThread
            }

            showResults(results)
        }
    }

    /**
     * Leaves the loading frame alone; the next showResults hides the error frame again.
     */
    private fun showError(message: String) {
        findViewById<FrameLayout>(R.id.frameBoard).visibility = View.GONE
        findViewById<FrameLayout>(R.id.frameError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.lblError).text = message
    }

    /**
     * Rebuilds the rows from scratch on every merge, in the order given.
     */
    private fun showResults(results: List<SearchResult>) {
        findViewById<FrameLayout>(R.id.frameError).visibility = View.GONE
        findViewById<FrameLayout>(R.id.frameBoard).visibility = View.VISIBLE

        val vwResults = findViewById<LinearLayout>(R.id.vwResults)
        vwResults.removeAllViews()

        for (result in results) {
            val row = layoutInflater.inflate(R.layout.tablerow_screen_item, vwResults, false)
            row.findViewById<TextView>(R.id.lblTitle).text = result.title
            if (result.subtitle != null) {
                row.findViewById<TextView>(R.id.lblSubtitle).text = result.subtitle
                row.findViewById<TextView>(R.id.lblSubtitle).visibility = View.VISIBLE
            }

            // The last matching rule sets the icon. The plain search icon comes first, then the
            // location icon for "userLocation", then a transit icon whenever the result carries a
            // stop point.
            val iconLeft = row.findViewById<ImageView>(R.id.iconLeft)
            iconLeft.visibility = View.VISIBLE
            iconLeft.setImageResource(R.mipmap.ic_search_searchresult)
            if (result.id == "userLocation") {
                iconLeft.setImageResource(R.mipmap.ic_search_mylocation)
            }
            val stopPoint = result.stopPoint
            if (stopPoint != null) {
                iconLeft.setImageResource(TransitIcon.circular(stopPoint.transitMode, stopPoint.icon))
            }

            // The row's click listener holds this result, so the tap passes the very result the
            // row shows.
            row.setOnClick { resultChosen(result) }
            vwResults.addView(row)
        }
    }

    private fun resultChosen(result: SearchResult) {
        // A three-word suggestion carries no coordinate yet: it is looked up first.
        if (result.category == "w3w") {
            // The lookup's answer goes back through resultChosen on the UI thread; a failure shows
            // the error frame and keeps the screen open.
            HttpRequest.what3WordsResult(result.id, { found ->
                runOnUiThread { resultChosen(found) }
            }, { error ->
                runOnUiThread { showError(error) }
            })
            return
        }

        // The result is stored before finish, so the opening screen finds it when it resumes.
        Global.searchResult = result
        finish()
    }
}
