/*
 * Lists a station's entrances, empty by default.
 */
package com.soldeza.totaltransit.models

class MetroEntranceStation {
    var entrances:List<MetroEntrance> = listOf()
}
