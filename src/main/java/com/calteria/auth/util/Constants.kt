/*
 * Shared constants reached through the companion of an internal interface: identifiers, version
 * strings, language codes and API paths.
 */
package com.calteria.auth.util

internal interface Constants {
    companion object {
        const val PACKAGE_NAME_PREFIX = "com.calteria.android.auth"
        const val API_MIN_VERSION = "1.0"
        const val X_SDK_VERSION = "1.1"

        val SUPPORTED_LANGUAGES = listOf("en", "fr", "zh", "ja", "es")

        /* API ENDPOINTS*/
        const val GAME_ITEMS_ENDPOINT = "/api/v1/items"
        const val QUEST_ENDPOINT = "/api/v1/quests/current"
        /**
         * String.format must fill the %s placeholder before this path is used.
         */
        const val PAYMENT_INFO_ENDPOINT = "/api/v1/payments/%s"
    }
}
