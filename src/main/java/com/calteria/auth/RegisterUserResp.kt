/*
 * Registers a user through the repository, passing the repository's clientId along with the given
 * secret and credentials, and returns the response, or null on failure.
 */
package com.calteria.auth

import android.content.Context
import android.util.Log
import com.calteria.auth.model.RegisterUserResp
import com.calteria.auth.util.InjectorUtil

internal suspend fun registerUserResp(ctx: Context, clientSecret: String, username: String, password: String, email: String, checkTermsOfUse: Boolean, t: kotlin.jvm.internal.Ref.ObjectRef<Throwable?>): RegisterUserResp? {
    val repo = InjectorUtil.provideRepository(ctx)
    // clientId is read before the try, so anything thrown here propagates to the caller instead of
    // being stored in t.
    val clientId = repo.clientId
    return try {
        repo.registerUser(clientId, clientSecret, username, password, email, checkTermsOfUse)
    } catch (e: Exception) {
        Log.e("CalteriaAuth", "registerUser", e)
        t.element = e
        null
    }
}
