/*
 * Holds one entry decoded from JSON with its position and score; the JSON key cover_picture_url
 * maps to the nullable coverPictureUrl.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserAttempt(
    val position: Int,
    val name: String,
    @SerialName("cover_picture_url") val coverPictureUrl: String?,
    val score: Int
)
