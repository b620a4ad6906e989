/*
 * Holds the current home URL shared across threads; a blank value resets it to the default.
 */
package com.welrenex.app.route

object RouteRepository {
    @Volatile
    var homeUrl: String = HomeUrl.DEF_HOME_URL
        set(url) {
            field = url.ifBlank { HomeUrl.DEF_HOME_URL }
        }
}
