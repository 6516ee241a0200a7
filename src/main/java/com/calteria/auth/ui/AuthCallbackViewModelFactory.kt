/*
 * Builds AuthCallbackViewModel instances from the repository, code verifier and redirect URI that
 * the factory holds, for ViewModelProvider.
 */
package com.calteria.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.calteria.auth.repository.Repository

class AuthCallbackViewModelFactory(
    private val repository: Repository,
    private val codeVerifier: String,
    private val redirectUri: String
) : ViewModelProvider.NewInstanceFactory() {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        with(modelClass) {
            when {
                // isAssignableFrom also matches supertypes such as ViewModel, so those requests
                // also get an AuthCallbackViewModel. Any other class throws.
                isAssignableFrom(AuthCallbackViewModel::class.java) -> AuthCallbackViewModel(
                    repository,
                    codeVerifier,
                    redirectUri
                )

                else -> throw IllegalArgumentException("Unknown ViewModel class")
            } as T
        }
}
