/*
 * Holds optional launch settings: an ad ID override and upgrade notice details.
 */
package com.soldeza.totaltransit.models

class LaunchSettingsPayload {
    var overrideAdmobID:String? = null
    var upgradeNoticeID:String? = null
    var upgradeNoticeURL:String? = null
}
