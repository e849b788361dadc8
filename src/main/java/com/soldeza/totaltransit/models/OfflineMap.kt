/*
 * Describes a downloadable map by ID, title, version, provider and URL, with an optional local
 * path.
 */
package com.soldeza.totaltransit.models

class OfflineMap {
    lateinit var id:String
    lateinit var title:String
    var version:Int = 0
    lateinit var provider:String
    lateinit var url:String
    var localPath:String? = null
}
