/*
 * Builds the URLs of a browser sign-in flow. An authorize URL carries a PKCE code challenge with
 * the S256 method, a web logout URL carries a token, and the redirect URI is made from the app's
 * package name and a string resource. String.format puts every value in as given, with no
 * encoding, so callers must pass parts that are already safe for a URL.
 */
package com.calteria.auth.util

import android.content.Context
import com.calteria.auth.R
import java.util.Locale

internal object AuthUtil {
    private const val AUTH_URL_FORMAT =
        "%s%scode_challenge=%s&redirect_uri=%s&client_id=%s&locale=%s&force_registration=%s&code_challenge_method=S256&response_type=code&disclaimer=none"

    private const val WEB_LOGOUT_URL_FORMAT =
        "%s/logout?token=%s&redirect_uri=%s"

    fun buildAuthUrl(
        authorizeUrl: String,
        codeChallenge: String,
        redirectUri: String,
        clientId: String,
        locale: Locale,
        forceRegistration: String
    ): String {
        // Picks the separator so that an authorize URL that already has a query, such as one
        // ending in ?tenant=a, gets & added rather than a second ?.
        val sep = if (authorizeUrl.contains("?")) {
            "&"
        } else {
            "?"
        }
        // The locale goes in through its toString, so Locale.FRANCE becomes fr_FR in the query.
        return AUTH_URL_FORMAT.format(
            authorizeUrl,
            sep,
            codeChallenge,
            redirectUri,
            clientId,
            locale,
            forceRegistration
        )
    }

    fun buildWebLogoutUrl(
        baseUrl: String,
        token: String,
        redirectUri: String
    ): String {
        return WEB_LOGOUT_URL_FORMAT.format(
            baseUrl,
            token,
            redirectUri
        )
    }

    fun buildRedirectUri(ctx: Context): String {
        val packageName = ctx.packageName
        val redirectUriHost = ctx.getString(R.string.com_calteria_sdk_redirect_host)
        // The package name becomes the URI scheme, so the app must handle that scheme to receive
        // the redirect.
        return "$packageName://$redirectUriHost"
    }
}
