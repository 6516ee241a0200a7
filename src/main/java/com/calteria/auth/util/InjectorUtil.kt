/*
 * Supplies the SDK's shared objects: provideStorage wraps a new Storage around the same private
 * preferences file on each call, while provideRepository builds one Repository from two required
 * manifest values and caches it.
 */
package com.calteria.auth.util

import android.content.Context
import com.calteria.auth.api.ApiService
import com.calteria.auth.repository.Repository
import com.calteria.auth.repository.Storage
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

/**
 * Builds the SDK's shared objects: one Json, Storage on the SDK's own preferences, and one
 * Repository for the process, set up from the app's manifest meta-data.
 */
object InjectorUtil {
    private const val PREFS_NAME = "com_calteria_sdk_prefs"
    private const val META_ACCESS_KEY = "${Constants.PACKAGE_NAME_PREFIX}.ACCESS_KEY"
    private const val META_WHITELABEL_ID = "${Constants.PACKAGE_NAME_PREFIX}.WHITELABEL_ID"

    val myJson = Json { ignoreUnknownKeys = true }

    /**
     * Null until provideRepository succeeds; from then on every call returns this instance,
     * whatever Context it is given.
     */
    private var repository: Repository? = null

    fun provideStorage(ctx: Context): Storage =
        Storage(ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))

    /**
     * If either meta-data lookup returns null, checkNotNull throws before the field is set, so a
     * later call tries again.
     */
    @OptIn(ExperimentalSerializationApi::class)
    @Synchronized
    fun provideRepository(ctx: Context): Repository = repository ?: Repository(
        accessKey = checkNotNull(ctx.getMetaDataString(META_ACCESS_KEY)) { "$META_ACCESS_KEY is not set." },
        whitelabelId = checkNotNull(ctx.getMetaDataString(META_WHITELABEL_ID)) { "$META_WHITELABEL_ID is not set." },
        apiService = ApiService.create(ctx.applicationContext),
        storage = provideStorage(ctx),
    ).also { repository = it }
}
