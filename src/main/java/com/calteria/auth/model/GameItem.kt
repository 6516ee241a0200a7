/*
 * Serializable game record in which every field defaults to null when its key is absent; appId and
 * gamePage map to the snake_case keys app_id and game_page.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GameItem(
    @SerialName("app_id") val appId: String? = null,
    val versionCode: Int? = null,
    val rawVersionCode: String? = null,
    val siteVersionCode: Int? = null,
    @SerialName("game_page") val gamePage: String? = null
)
