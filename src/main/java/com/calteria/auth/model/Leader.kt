/*
 * Serializable ranked entry with a position, name and Long score; the JSON keys cover_picture_url
 * and clan_leader_name map to camelCase fields that may be null.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Leader(
    val position: Int,
    val name: String,
    @SerialName("cover_picture_url") val coverPictureUrl: String?,
    @SerialName("clan_leader_name") val clanLeaderName: String?,
    val score: Long
)
