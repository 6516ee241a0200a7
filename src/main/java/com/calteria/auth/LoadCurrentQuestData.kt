/*
 * Fetches the current quest data from the repository; an exception is logged, kept in t.element
 * and yields null.
 */
package com.calteria.auth

import android.content.Context
import android.util.Log
import com.calteria.auth.model.QuestData
import com.calteria.auth.util.InjectorUtil
import kotlin.jvm.internal.Ref

suspend fun loadCurrentQuestData(ctx: Context, t: Ref.ObjectRef<Throwable?>): QuestData? = run {
    // Outside try, so a failure here is thrown to the caller.
    val repo = InjectorUtil.provideRepository(ctx)
    try {
        repo.getCurrentQuestData()
    } catch (ex: Exception) {
        Log.e("CalteriaAuth", "loadCurrentQuest", ex)
        t.element = ex
        null
    }
}
