package com.welnora.getmynudes

import android.content.pm.PackageInfo
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.bridge.getPlugin("CalteriaAuth"))
        println("OK " + activity.bridge.getPlugin("CalteriaAuth"))
    }
}
