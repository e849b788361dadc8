package com.soldeza.totaltransit.models

/**
 * A highlighted part of a search result's title, as the backend may send it; the app keeps the list
 * and reads none of its members.
 */
class HighlightTextRange
