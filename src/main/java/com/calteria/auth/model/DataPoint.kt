/*
 * Serializable pair holding one field name and its value, both as strings.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class DataPoint(
    val field: String,
    val value: String,
)
