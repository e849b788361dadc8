/*
 * A length of time as minutes and seconds, both zero by default.
 */
package com.soldeza.totaltransit.models

class TimeDuration {
    var minutes: Int = 0
    var seconds: Int = 0
}
