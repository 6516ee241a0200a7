/*
 * Wraps the message from a registration reply and checks whether it reports success.
 */
package com.calteria.auth.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterUserResp(
    val message: String?
){
    fun isValid(): Boolean {
        // Exact, case-sensitive match, so a null message or any other wording yields false.
        return "User created" == message
    }
}
