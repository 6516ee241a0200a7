/*
 * Logs a user in by password: loads the whitelabel for its token and profile URLs, requests a
 * token, then returns the loaded user.
 */
package com.calteria.auth

import android.content.Context
import android.util.Log
import com.calteria.auth.model.User
import com.calteria.auth.util.InjectorUtil
import kotlin.jvm.internal.Ref

suspend fun loginByPasswordUser(
    ctx: Context,
    username: String,
    password: String,
    t: Ref.ObjectRef<Throwable?>
): User? {
    val repo = InjectorUtil.provideRepository(ctx)
    // Read outside try, so a failure here or in provideRepository propagates instead of reaching
    // t.
    val clientId = repo.clientId
    return try {
        val wl = repo.loadWhitelabel()
        repo.loadTokenByPassword(wl.tokenUrl, clientId, username, password)
        repo.loadUser(wl.profileUrl)
    } catch (ex: Exception) {
        Log.e("CalteriaAuth", "loginByPassword", ex)
        t.element = ex
        null
    }
}
