/*
 * Decodes the status reply of data-point and payment calls; code may be absent.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class BaseStatusResp(val status: String, val code: Int? = null)
