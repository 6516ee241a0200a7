package com.calteria.auth

import android.content.Context
import android.util.Log
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.versionName
import kotlin.jvm.internal.Ref

suspend fun checkHasUpdate(ctx: Context, t: Ref.ObjectRef<Throwable?>): Boolean? {
    val repo = InjectorUtil.provideRepository(ctx)
    // versionName() runs inside try, so its failure, or a missing version name, also lands in
    // t.element with a null result.
    return try {
        repo.hasUpdate(ctx.packageName, checkNotNull(ctx.versionName()) { "The versionName can't be null." })
    } catch (ex: Exception) {
        Log.e("CalteriaAuth", "hasUpdate", ex)
        t.element = ex
        null
    }
}
