/*
 * Forwards paymentId and amount to the repository's proceedPayment and returns its response, or
 * null if the call throws.
 */
package com.calteria.auth

import android.content.Context
import android.util.Log
import com.calteria.auth.model.BaseStatusResp
import com.calteria.auth.util.InjectorUtil

internal suspend fun proceedPaymentResp(ctx: Context, paymentId: String, amount: Int?, t: kotlin.jvm.internal.Ref.ObjectRef<Throwable?>): BaseStatusResp? {
    val repo = InjectorUtil.provideRepository(ctx)
    return try {
        repo.proceedPayment(paymentId, amount)
    } catch (e: Exception) {
        Log.e("CalteriaAuth", "proceedPayment", e)
        // The caught exception reaches the caller through t, because the returned result is just
        // null.
        t.element = e
        null
    }
}
