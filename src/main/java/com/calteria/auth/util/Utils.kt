/*
 * Opens a URL in a Custom Tab styled for the SDK. launchUrl creates a builder, and
 * addSomeBeautyToCustomTab sets the toolbar color from a color resource, turns sharing off and
 * adds fade animations. The built intent then opens the parsed URI. All members live in the
 * companion, and the private constructor stops instances from being made.
 */
package com.calteria.auth.util

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.calteria.auth.R

internal class Utils private constructor() {

    companion object {
        private const val TAG = "Utils"

        fun launchUrl(ctx: Context, url: String) {
            Log.d(TAG, "Launch URL: $url")
            // Styling has to be applied to the builder before build, because the built intent is
            // fixed.
            val customTabsIntent = CustomTabsIntent.Builder().also { addSomeBeautyToCustomTab(ctx, it) }.build()

            customTabsIntent.launchUrl(ctx, Uri.parse(url))
        }

        private fun addSomeBeautyToCustomTab(ctx: Context, builder: CustomTabsIntent.Builder) {
            // set toolbar colors
            val colorLight = CustomTabColorSchemeParams.Builder()
                .setToolbarColor(ContextCompat.getColor(ctx, R.color.com_calteria_sdk_color_toolbar))
                .build()

            // Only the default scheme is set, so the toolbar keeps this color in both light and
            // dark mode.
            builder.setDefaultColorSchemeParams(colorLight)

            // hide share button
            builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF)

            // enable animations
            builder.setStartAnimations(ctx, android.R.anim.fade_in, android.R.anim.fade_out)
            // The exit animations play when the tab closes and returns to the calling context.
            builder.setExitAnimations(ctx, android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
}
