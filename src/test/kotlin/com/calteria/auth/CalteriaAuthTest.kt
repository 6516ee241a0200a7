/*
 * Drives the SDK entry points the plugin doesn't call, inside the running app that AppTest starts
 * before each test. Each test calls CalteriaAuth on app.activity and lets app.settle() run the
 * main looper, the browser pages and the stub server until they are quiet. It then checks app.log,
 * the cached user or token, or the Outcome that the callback filled. The stub server listens on
 * localhost:8765 and serves the whitelabel 'calteria'.
 */
package com.calteria.auth

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.calteria.auth.api.ApiService
import com.calteria.auth.model.DataPoint
import com.calteria.auth.model.QuestData
import com.calteria.auth.util.ApiOutdatedException
import com.calteria.auth.util.InjectorUtil
import com.welnora.getmynudes.AppTest
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException

/** The SDK calls that the app doesn't use, made through CalteriaAuth in the running app. */
@Suppress("DEPRECATION")
class CalteriaAuthTest : AppTest() {
    /**
     * Starts the intent from MainActivity as the app would; settle lets App notice the started
     * activity, run it and deliver its result back.
     */
    private fun startForResult(intent: Intent, requestCode: Int) {
        app.activity.startActivityForResult(intent, requestCode)
        app.settle()
    }

    @Test
    fun intentsStartTheSameFlows() {
        startForResult(CalteriaAuth.getLoginIntent(app.activity, Locale.FRENCH), CalteriaAuth.REQUEST_CODE_AUTH)
        // The last log line is the page text App extracted, so the login intent reached the stub's
        // sign-in page.
        assertTrue(app.log.last().startsWith("browser: Sign in"))
        app.browser("""{"login":"tester","password":"tester-pass"}""")
        assertEquals("tester", CalteriaAuth.getUser(app.activity)!!.username)
        startForResult(CalteriaAuth.getLogoutIntent(app.activity), CalteriaAuth.REQUEST_CODE_LOGOUT)
        // The logout flow sends an empty onAuthEvent; received reads it from the last matching log
        // line.
        assertEquals("{}", received("onAuthEvent").toString())
        startForResult(CalteriaAuth.getSignupIntent(app.activity), CalteriaAuth.REQUEST_CODE_AUTH)
        assertTrue(app.log.last().startsWith("browser: Create account"))
    }

    @OptIn(ExperimentalSerializationApi::class)
    @Test
    fun webLogoutRevokesTheTokenAndFinishesOnTheRedirect() {
        signIn()
        val token = CalteriaAuth.getToken(app.activity)!!.accessToken
        CalteriaAuth.logout(app.activity, webLogout = true)
        app.settle()
        // webLogout opens the stub's logout page, which redirects into the app's scheme; App logs
        // that redirect without its query.
        assertTrue("browser -> com.welnora.getmynudes://calteria-auth" in app.log)
        assertEquals("{}", received("onAuthEvent").toString())
        // The server itself refuses the revoked access token, so the token was not only dropped
        // locally.
        val refused = assertThrows(HttpException::class.java) {
            runBlocking { ApiService.create(app.activity).getUser("http://localhost:8765/wl/calteria/api/v1/me", "Bearer $token") }
        }
        assertEquals(401, refused.code())
    }

    @Test
    fun loginByPasswordLoadsTheProfile() {
        assertTrue(outcome<Void> { CalteriaAuth.loginByPassword(app.activity, "tester", "tester-pass", it) }.succeeded)
        assertEquals("tester", CalteriaAuth.getUser(app.activity)!!.username)
        val wrong = outcome<Void> { CalteriaAuth.loginByPassword(app.activity, "tester", "nope", it) }
        assertEquals("HTTP 400 Wrong login or password", wrong.error!!.message)
        // A null username is rejected with this message, which reaches the caller through
        // onFailure.
        val missing = outcome<Void> { CalteriaAuth.loginByPassword(app.activity, null, "nope", it) }
        assertEquals("The username can't be null.", missing.error!!.message)
    }

    @Test
    fun registerUserIsValidOnlyWhenTheUserIsCreated() {
        // A name built from nanoTime is unique per run, so the first registration can't clash with
        // an earlier one.
        val name = "user${System.nanoTime()}"
        fun register(terms: Boolean) = outcome<Void> {
            CalteriaAuth.registerUser(app.activity, "stub-client-secret", name, "pw-$name", "$name@example.com", terms, it)
        }
        assertTrue(register(true).succeeded)
        // The second call reuses the name and refuses the terms; the stub reports both errors in
        // one 422, quoted and joined by a comma.
        assertEquals("HTTP 422 \"Terms of use must be accepted\",\"Username '$name' is already taken\"",
            register(false).error!!.message)
    }

    @Test
    fun addDataPointsCountsForTheQuest() {
        signUp()
        // The new user's data point 'level' of 40 becomes the quest total that the stub reports.
        assertTrue(outcome<Void> { CalteriaAuth.addDataPoints(app.activity, listOf(DataPoint("level", "40")), it) }.succeeded)
        assertEquals(40, outcome<QuestData> { CalteriaAuth.loadCurrentQuest(app.activity, it) }.data!!.userScore.total)
    }

    @Test
    fun hasUpdateComparesTheVersionNameWithTheGameItem() {
        // With the stub's game item, hasUpdate answers true for the app's installed version name.
        assertEquals(true, outcome<Boolean> { CalteriaAuth.hasUpdate(app.activity, it) }.data)
    }

    @Test
    fun openInAppStoreOpensTheStore() {
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("com.calteria.app://details?id=com.welnora.getmynudes"))
        // checkActivities makes Robolectric refuse intents that no activity resolves, so the store
        // intent has to be registered before it can open.
        shadowOf(app.activity.application).checkActivities(true)
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" }
        })
        assertEquals(true, outcome<Boolean> { CalteriaAuth.openInAppStore(app.activity, it) }.data)
        assertEquals(store.data, shadowOf(app.activity).nextStartedActivity.data)
    }

    @Test
    fun anOutdatedApiSavesTheUpdateUrlAndShowsTheDialogOrAToast() {
        // Raising the stub's minimum version makes loadWhitelabel fail as outdated; the finally
        // block restores 1.0 for later tests.
        app.server!!.minVersion = "1.1"
        try {
            assertTrue(outcome<Void> { CalteriaAuth.loadWhitelabel(app.activity, it) }.error is ApiOutdatedException)
            assertEquals("http://localhost:8765/wl/calteria", InjectorUtil.provideStorage(app.activity).getApiUpdateUrl())
            // With an Activity context the SDK shows the ApiIssueDialog and no toast; from the
            // application context below, it shows a toast that ends with the update URL instead.
            assertNotNull(app.activity.fragmentManager.findFragmentByTag("ApiIssueDialog"))
            assertNull(ShadowToast.getTextOfLatestToast())
            outcome<Void> { CalteriaAuth.loadWhitelabel(app.activity.applicationContext, it) }
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("http://localhost:8765/wl/calteria"))
        } finally {
            app.server!!.minVersion = "1.0"
        }
    }
}
