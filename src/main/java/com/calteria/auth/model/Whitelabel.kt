/*
 * Holds one whitelabel's branding, endpoint URLs and per-key link maps, decoded from JSON with
 * kotlinx.serialization.
 */
package com.calteria.auth.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys come from SerialName where given, otherwise from the property name. Properties
 * defaulting to null may be missing; all others must be present, or decoding throws. A payload
 * without token_url fails, while one without logo_url gives a null logoUrl.
 */
@Serializable
data class Whitelabel(
    val slug: String,
    val name: String,
    val url: String,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("dark_background_logo_url") val darkBackgroundLogoUrl: String? = null,
    @SerialName("dark_background_logo_svg_url") val darkBackgroundLogoSvgUrl: String? = null,
    @SerialName("bright_background_logo_url") val brightBackgroundLogoUrl: String? = null,
    @SerialName("bright_background_logo_svg_url") val brightBackgroundLogoSvgUrl: String? = null,
    @SerialName("authorize_url") val authorizeUrl: String,
    @SerialName("token_url") val tokenUrl: String,
    @SerialName("profile_url") val profileUrl: String,
    @SerialName("buy_erogold_url") val buyErogoldUrl: Map<String, String>,
    @SerialName("support_url") val supportUrl: Map<String, String>,
    @SerialName("tos_url") val tosUrl: Map<String, String>,
    val theme: WLTheme? = null,
    @SerialName("android_app_store_id") val androidAppStoreId: String? = null,
)
