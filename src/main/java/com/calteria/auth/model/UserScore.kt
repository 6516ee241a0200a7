/*
 * Pairs a total with its earned points list, read from the earned_points key.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserScore(
    val total: Int,
    @SerialName("earned_points")
    val earnedPoints: List<EarnedPoint>
)
