/*
 * Reads login state during sign-in: a page URL counts as logged in once it is HTTPS on the
 * dashboard host, and the session ID is pulled from a Cookie-header-style string.
 */
package io.github.elvevan.checkinreminder.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object HiworksLogin {
    const val START_URL = "https://office.hiworks.com/"

    // URL whose cookies carry the session.
    const val COOKIE_URL = "https://hr-timecheck-api.office.hiworks.com/"

    private const val SESSION_COOKIE = "PHPSESSID"
    private const val DASHBOARD_HOST = "dashboard.office.hiworks.com"

    // Query and fragment are ignored.
    fun isLoggedIn(url: String?): Boolean {
        val parsed = url?.toHttpUrlOrNull() ?: return false
        return parsed.isHttps && parsed.host == DASHBOARD_HOST
    }

    /**
     * For example, "a=1; PHPSESSID=abc; b=2" yields "abc", while a missing or empty PHPSESSID
     * gives null.
     */
    fun sessionId(cookies: String?): String? = cookies
        ?.split(';')
        ?.map { it.trim() }
        ?.firstOrNull { it.substringBefore('=') == SESSION_COOKIE }
        ?.substringAfter('=')
        ?.takeIf { it.isNotEmpty() }
}
