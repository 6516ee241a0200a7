/*
 * Immutable UI snapshot of sign-in, sign-out, pending URLs and last error.
 */
package com.calteria.auth.ui

data class AuthState(
    val signedIn: Boolean = false,
    val signedOut: Boolean = false,
    val webLogoutUrl: String? = null,
    val authUrl: String? = null,
    val error: Throwable? = null
)
