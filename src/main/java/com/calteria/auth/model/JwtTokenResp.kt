/*
 * Serializable response body that holds one string, read from the JSON key token.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class JwtTokenResp(
    val token: String
)
