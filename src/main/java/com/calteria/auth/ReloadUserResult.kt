/*
 * Reloads the user through the repository and returns it, or returns null once any Exception has
 * been logged and recorded in t.
 */
package com.calteria.auth

import android.content.Context
import android.util.Log
import com.calteria.auth.model.User
import com.calteria.auth.util.InjectorUtil

internal suspend fun reloadUserResult(ctx: Context, t: kotlin.jvm.internal.Ref.ObjectRef<Throwable?>): User? {
    return try {
        InjectorUtil.provideRepository(ctx).reloadUser()
    } catch (e: Exception) {
        Log.e("CalteriaAuth", "reloadUser", e)
        t.element = e
        null
    }
}
