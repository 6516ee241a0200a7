/*
 * Wraps a single User under the "user" key for kotlinx.serialization.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class UserResp(
    val user: User
)
