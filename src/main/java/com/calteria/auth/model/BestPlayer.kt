/*
 * Serializable ranked-player entry, where the nullable cover picture URL maps to the
 * cover_picture_url JSON key.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BestPlayer(
    val position: Int,
    val name: String,
    @SerialName("cover_picture_url") val coverPictureUrl: String?,
    val score: Long
)
