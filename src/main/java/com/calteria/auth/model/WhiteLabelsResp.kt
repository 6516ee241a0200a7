/*
 * Response with a list and a minimum version string; neither field has a default, so decoding
 * fails if either key is missing.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WhiteLabelsResp(
    val whitelabels: List<Whitelabel>,
    @SerialName("min_version") val minVersion: String
)
