/*
 * Serializable record of one clan entry: position, name, score, plus a nullable cover picture URL
 * and leader name.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserClanAttempt(
    val position: Int,
    val name: String,
    @SerialName("cover_picture_url")
    val coverPictureUrl: String?,
    @SerialName("clan_leader_name")
    val clanLeaderName: String?,
    val score: Int
)
