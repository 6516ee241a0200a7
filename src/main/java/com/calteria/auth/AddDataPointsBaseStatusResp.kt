/*
 * Sends the data points through the repository and returns its status response; an exception is
 * logged, stored in t.element and becomes a null result.
 */
package com.calteria.auth

import android.content.Context
import android.util.Log
import com.calteria.auth.model.BaseStatusResp
import com.calteria.auth.model.DataPoint
import com.calteria.auth.util.InjectorUtil
import kotlin.jvm.internal.Ref

suspend fun addDataPointsBaseStatusResp(ctx: Context, dataPoints: List<DataPoint>, t: Ref.ObjectRef<Throwable?>): BaseStatusResp? = run {
    // Obtained outside try, so a failure here propagates instead of reaching t.
    val repo = InjectorUtil.provideRepository(ctx)
    try {
        repo.addDataPoints(dataPoints)
    } catch (ex: Exception) {
        Log.e("CalteriaAuth", "addDataPointCollection", ex)
        t.element = ex
        null
    }
}
