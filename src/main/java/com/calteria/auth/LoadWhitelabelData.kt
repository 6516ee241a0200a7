/*
 * Loads whitelabel settings from the repository; any exception, including one from obtaining the
 * repository, is logged, stored in t.element and gives null.
 */
package com.calteria.auth

import android.content.Context
import android.util.Log
import com.calteria.auth.model.Whitelabel
import com.calteria.auth.util.InjectorUtil
import kotlin.jvm.internal.Ref

suspend fun loadWhitelabelData(ctx: Context, t: Ref.ObjectRef<Throwable?>): Whitelabel? = try {
    InjectorUtil.provideRepository(ctx).loadWhitelabel()
} catch (ex: Exception) {
    Log.e("CalteriaAuth", "loadWhitelabel", ex)
    t.element = ex
    null
}
