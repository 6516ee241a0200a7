/*
 * Looks up the payment info for paymentId through the repository; on an exception it logs, sets
 * t.element and returns null.
 */
package com.calteria.auth

import android.content.Context
import android.util.Log
import com.calteria.auth.model.PaymentInfo
import com.calteria.auth.util.InjectorUtil
import kotlin.jvm.internal.Ref

suspend fun loadPaymentInfoData(ctx: Context, paymentId: String, t: Ref.ObjectRef<Throwable?>): PaymentInfo? = run {
    // Not guarded by try, so its failure propagates.
    val repo = InjectorUtil.provideRepository(ctx)
    try {
        repo.getPaymentInfo(paymentId)
    } catch (ex: Exception) {
        Log.e("CalteriaAuth", "loadPaymentInfo", ex)
        t.element = ex
        null
    }
}
