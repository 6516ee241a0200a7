/*
 * Serializable wrapper for a list of field-value pairs, stored under the JSON key data_points.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DataPointModel(@SerialName("data_points") val dataPoints: List<DataPoint>)
