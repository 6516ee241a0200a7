/*
 * Serializable response body that carries a list of GameItem entries under the JSON key items.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class GameItemsResp(
    val items: List<GameItem>
)
