/*
 * Carries an event key with an optional string payload.
 */
package com.soldeza.totaltransit.models

class MessageEvent(var key:String, var payload:String? = null) {
}
