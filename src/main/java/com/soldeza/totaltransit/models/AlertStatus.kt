/*
 * Holds one integer alert severity, defaulting to 0.
 */
package com.soldeza.totaltransit.models

class AlertStatus {
    var severity = 0
}
