package com.calteria.auth.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The token URL's answer. issued_at is not sent by the server: it is the moment of receipt, and it
 * is always encoded, so a stored token keeps it.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Token(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("token_type") val tokenType: String,
    @SerialName("expires_in") val expiresIn: Long,
    @EncodeDefault @SerialName("issued_at") val issuedAt: Long = System.currentTimeMillis()
) {
    fun isExpired(): Boolean = System.currentTimeMillis() >= issuedAt + expiresIn * 1000
}
