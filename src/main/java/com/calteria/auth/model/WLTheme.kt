/*
 * Holds two optional theme values read from snake_case JSON keys.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the JSON decodes to null through its default.
 */
@Serializable
data class WLTheme(
    @SerialName("highlight_color") val highlightColor: String? = null,
    @SerialName("favicon_url")     val faviconUrl: String? = null
)
