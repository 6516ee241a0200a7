/*
 * Models a user profile decoded from JSON and passed between Android components as a Parcelable;
 * email, avatarUrl and language default to null when absent.
 */
package com.calteria.auth.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class User(
    val id: Int,
    val email: String? = null,
    val username: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val language: String? = null,
    val balance: Int
) : Parcelable
