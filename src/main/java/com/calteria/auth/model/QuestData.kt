/*
 * Models a quest together with its leaders, best players and the current user's attempts and
 * score.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to these properties through SerialName; only the two attempt fields
 * accept null.
 */
@Serializable
data class QuestData(
    val quest: Quest,
    val leaders: List<Leader>,
    @SerialName("best_players") val bestPlayers: List<BestPlayer>,
    @SerialName("user_clan_attempt") val userClanAttempt: UserClanAttempt?,
    @SerialName("user_attempt") val userAttempt: UserAttempt?,
    @SerialName("user_score") val userScore: UserScore,
)
