/*
 * Serializable quest record mapping snake_case JSON keys; description and coverUrl accept null,
 * while finishedAt must hold a string.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Quest(
    val id: Int,
    val title: String,
    val description: String?,
    @SerialName("cover_url") val coverUrl: String?,
    @SerialName("finished_at") val finishedAt: String
)
