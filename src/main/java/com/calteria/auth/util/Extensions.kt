/*
 * Kotlin extension helpers for strings, contexts and activities. They hash a string's bytes with a
 * named MessageDigest algorithm, read a resource in a chosen locale, show toasts, read package
 * info and manifest meta-data, start activities without throwing, and finish an activity with a
 * result. Each helper is a thin wrapper over the platform API and keeps no state.
 */
package com.calteria.auth.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.util.Log
import android.widget.Toast
import androidx.annotation.StringRes
import java.security.MessageDigest
import java.util.Locale

internal fun String.sha256(): ByteArray = hash("SHA-256")

/**
 * toByteArray encodes as UTF-8, and getInstance throws NoSuchAlgorithmException for an unknown
 * algorithm name.
 */
internal fun String.hash(algorithm: String): ByteArray =
    MessageDigest.getInstance(algorithm).digest(this.toByteArray())

/** Get a localized string in [locale] */
internal fun Context.getLocalizedString(@StringRes resId: Int, locale: Locale): String {
    // Copies the configuration so that the context's own resources keep their locale, and only the
    // derived context uses the new one.
    val localizedConfiguration = Configuration(this.resources.configuration)
    localizedConfiguration.setLocale(locale)
    return this.createConfigurationContext(localizedConfiguration).getString(resId)
}

/** Shorthand context.showToast(message) */
internal fun Context.showToast(message: String?, duration: Int = Toast.LENGTH_SHORT) =
    Toast.makeText(this, message, duration).show()

/** Get the app's version name */
internal fun Context.versionName(): String? =
    this.packageManager.getPackageInfo(this.packageName, 0).versionName

/**
 * Tries to start an activity and logs any exception, returning a boolean indicating if the launch was successful or not.
 */
internal fun Context.tryStartActivity(intent: Intent): Boolean {
    return try {
        this.startActivity(intent)
        true
    } catch (e: Exception) {
        // Any exception, such as ActivityNotFoundException, is logged and becomes false instead of
        // reaching the caller.
        Log.w("CalteriaAuth", "tryStartActivity", e)
        false
    }
}

internal fun Context.getMetaDataString(key: String): String? {
    // metaData is null when the manifest declares none, so the safe call returns null in that
    // case.
    val appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
    return appInfo.metaData?.getString(key)
}

internal fun Activity.setResultAndFinish(resultCode: Int, data: Intent? = null) {
    // The result must be set before finish, or the caller won't receive it.
    setResult(resultCode, data)
    finish()
}
