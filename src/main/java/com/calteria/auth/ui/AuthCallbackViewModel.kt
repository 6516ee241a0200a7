/*
 * Runs an OAuth authorization-code sign-in with a PKCE challenge, and a logout, and publishes
 * progress through one StateFlow of AuthState. startAuth loads the whitelabel settings and exposes
 * an authorize URL. After the redirect, proceedAuth trades the returned code for a token and then
 * loads the user. logout builds a web logout URL and clears local data. Each step changes the
 * state only through copy, so any field it does not set keeps its value.
 */
package com.calteria.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.calteria.auth.repository.Repository
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.Pkce
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AuthCallbackViewModel(
    private val repository: Repository,
    private val codeVerifier: String,
    private val redirectUri: String
) : ViewModel() {

    private val _authState = MutableStateFlow(AuthState())
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * On success only authUrl changes, so an error left by an earlier call stays in the state.
     */
    fun startAuth(signup: Boolean = false) {
        viewModelScope.launch {
            try {
                val whitelabel = repository.loadWhitelabel()
                val url = buildAuthUrl(whitelabel.authorizeUrl, signup)
                _authState.update {
                    it.copy(authUrl = url)
                }

            } catch (error: Exception) {
                _authState.update {
                    it.copy(error = error)
                }
            }
        }
    }

    fun proceedAuth(code: String) {
        // This runs synchronously before the token request, so observers stop seeing the authorize
        // URL as soon as a code arrives.
        _authState.update { it.copy(authUrl = null) }
        viewModelScope.launch {
            try {
                // loadToken runs before loadUser, and signedIn becomes true only if neither call
                // throws.
                repository.loadToken(code, "authorization_code", redirectUri, codeVerifier)
                repository.loadUser()
                _authState.update { it.copy(signedIn = true) }
            } catch (error: Exception) {
                _authState.update {
                    it.copy(signedIn = false, error = error)
                }
            }
        }
    }

    /**
     * forceRegistration is sent as the text "true" or "false".
     */
    private fun buildAuthUrl(
        authorizeUrl: String,
        forceRegistration: Boolean
    ) = AuthUtil.buildAuthUrl(
        authorizeUrl = authorizeUrl,
        codeChallenge = Pkce.generateCodeChallenge(Pkce.getCodeVerifier()),
        redirectUri = redirectUri,
        clientId = repository.clientId,
        locale = repository.locale,
        forceRegistration = forceRegistration.toString()
    )

    /**
     * Returns null when either the whitelabel or the access token is missing, and logout then
     * publishes no web logout URL.
     */
    private fun buildWebLogoutUrl(): String? {
        val whitelabel = getWhitelabel()
        val accessToken = repository.token?.accessToken
        return if (whitelabel != null && accessToken != null) AuthUtil.buildWebLogoutUrl(
            baseUrl = whitelabel.url,
            token = accessToken,
            redirectUri = redirectUri
        ) else null
    }

    private fun getWhitelabel() = repository.whitelabel

    fun getLocale() = repository.locale

    fun logout() {
        // The URL is built before clearLocalData so that it reads the repository's whitelabel and
        // token from before the clear.
        val webLogoutUrl = buildWebLogoutUrl()
        clearLocalData()
        _authState.update {
            it.copy(signedOut = true, webLogoutUrl = webLogoutUrl)
        }
    }

    private fun clearLocalData() {
        repository.clearLocalData()
    }
}
