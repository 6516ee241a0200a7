/*
 * Asks the repository to refresh the token and returns it; on any Exception it logs the error,
 * stores it in t and returns null.
 */
package com.calteria.auth

import android.content.Context
import android.util.Log
import com.calteria.auth.model.Token
import com.calteria.auth.util.InjectorUtil

internal suspend fun refreshTokenResult(ctx: Context, t: kotlin.jvm.internal.Ref.ObjectRef<Throwable?>): Token? {
    return try {
        InjectorUtil.provideRepository(ctx).refreshToken()
    } catch (e: Exception) {
        Log.e("CalteriaAuth", "refreshToken", e)
        t.element = e
        null
    }
}
