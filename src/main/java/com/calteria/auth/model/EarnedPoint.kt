/*
 * Serializable pair of a point count and a title, keyed by property names.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class EarnedPoint(
    val points: Int,
    val title: String
)
