/*
 * Serializable payment record whose snake_case JSON keys map onto camelCase properties through
 * SerialName.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentInfo(
    @SerialName("payment_id") val paymentId: String,
    @SerialName("debit_amount") val debitAmount: Int
)
