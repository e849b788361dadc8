/*
 * Registers a launch callback that saves the settings' upgrade notice ID, when present, to user
 * settings.
 */
package com.soldeza.totaltransit.static_

class LaunchSettingsHelper {
    companion object {
        fun start() {
            HttpRequest.onLaunch { settings ->
                settings.upgradeNoticeID?.let {
                    UserSettings.setString("upgrade-notice-id", it)
                }
            }
        }
    }
}
