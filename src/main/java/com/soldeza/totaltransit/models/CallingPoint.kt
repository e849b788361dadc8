/*
 * Describes one stop a departure calls at.
 */
package com.soldeza.totaltransit.models

class CallingPoint {
    lateinit var id: String
    lateinit var name: String
    var stopCode: String? = null
}
