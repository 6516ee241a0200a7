/*
 * Checks the smaller rules under the SDK's flows, mostly by calling Pkce, AuthUtil, the Repository
 * or ApiService directly rather than through the plugin. Several tests act as the browser
 * themselves: they post the sign-in form straight to the stub's authorize URL, take the code from
 * its redirect and exchange it for a token. Others change stored state, the installed version name
 * or the resolvable intents to steer the code into one branch.
 */
package com.calteria.auth

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.calteria.auth.api.ApiService
import com.calteria.auth.model.GameItem
import com.calteria.auth.util.AuthUtil
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.Pkce
import com.welnora.getmynudes.AppTest
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException

/** The rules that the jobs rest on. */
class RulesTest : AppTest() {
    private val redirectUri = "com.welnora.getmynudes://calteria-auth"

    /**
     * Runs a suspend call to completion and returns the message of the HttpException it must
     * throw; any other outcome fails the test.
     */
    private fun httpMessage(call: suspend () -> Unit) =
        assertThrows(HttpException::class.java) { runBlocking { call() } }.message

    /** What the browser does on the sign-in page: the code that the stand-in redirects with. */
    private fun authorizationCode(challenge: String): String {
        val connection = URL("http://localhost:8765/wl/calteria/oauth/authorize").openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header that carries the code can be read.
        connection.instanceFollowRedirects = false
        connection.doOutput = true
        connection.outputStream.use {
            it.write("client_id=getmynudes-android&redirect_uri=$redirectUri&code_challenge=$challenge&login=tester&password=tester-pass".toByteArray())
        }
        return Uri.parse(connection.getHeaderField("Location")).getQueryParameter("code")!!
    }

    @Test
    fun pkceChallengeBindsTheCodeToItsVerifier() {
        // A fixed verifier must always map to this fixed challenge, so the derivation is
        // deterministic.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", Pkce.generateCodeChallenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
        val verifier = Pkce.getCodeVerifier(generateNew = true)
        // The verifier's length and characters must stay in these ranges, and getCodeVerifier
        // without generateNew returns the same verifier again.
        assertTrue(verifier.length in 43..128 && verifier.all { it.isLetterOrDigit() || it in "-._~" })
        assertEquals(verifier, Pkce.getCodeVerifier())
        val repository = InjectorUtil.provideRepository(app.activity)
        // Loads the whitelabel, which carries the token URL, before any token exchange.
        runBlocking { repository.loadWhitelabel() }
        val code = authorizationCode(Pkce.generateCodeChallenge(verifier))
        // A code bound to one challenge is refused when the verifier differs by a single
        // character.
        assertEquals("HTTP 400 code_verifier does not match the code_challenge",
            httpMessage { repository.loadToken(code, "authorization_code", redirectUri, verifier + "x") })
        // A fresh code is fetched for the valid exchange, and the returned token is also the one
        // the SDK stores.
        val token = runBlocking { repository.loadToken(authorizationCode(Pkce.generateCodeChallenge(verifier)), "authorization_code", redirectUri, verifier) }
        assertEquals(token, CalteriaAuth.getToken(app.activity))
    }

    @Test
    fun authUtilBuildsTheAuthorizeAndWebLogoutUrls() {
        // Existing query parameters stay first, the locale is written as language_country, and the
        // fixed parameters follow.
        assertEquals("https://h/a?x=1&code_challenge=C&redirect_uri=$redirectUri&client_id=id&locale=fr_CA&force_registration=true" +
            "&code_challenge_method=S256&response_type=code&disclaimer=none",
            AuthUtil.buildAuthUrl("https://h/a?x=1", "C", redirectUri, "id", Locale.CANADA_FRENCH, "true"))
        assertTrue(AuthUtil.buildAuthUrl("https://h/a", "C", redirectUri, "id", Locale.ENGLISH, "false").startsWith("https://h/a?code_challenge=C&"))
        assertEquals("https://h/logout?token=T&redirect_uri=$redirectUri", AuthUtil.buildWebLogoutUrl("https://h", "T", redirectUri))
        // The redirect URI uses the app's package as its scheme and calteria-auth as its host.
        assertEquals(redirectUri, AuthUtil.buildRedirectUri(app.activity))
    }

    @Test
    fun aWhitelabelSlugThatTheServerDoesNotListFails() {
        // Changes the stored whitelabel slug so that the next load asks for one the stub doesn't
        // list; nothing is cached afterwards.
        InjectorUtil.provideStorage(app.activity).setWhitelabelId("elsewhere")
        val failed = outcome<Void> { CalteriaAuth.loadWhitelabel(app.activity, it) }
        assertEquals("The whitelabel 'elsewhere' does not exist.", failed.error!!.message)
        assertNull(CalteriaAuth.getWhitelabel(app.activity))
    }

    @Test
    fun anExpiredTokenIsRefreshedBeforeAnAuthorisedCall() {
        signIn()
        val storage = InjectorUtil.provideStorage(app.activity)
        // An issuedAt of zero puts issuedAt + expiresIn * 1000 far below the current time, so
        // isExpired turns true.
        val expired = storage.getToken()!!.copy(issuedAt = 0)
        storage.setToken(expired)
        assertTrue(CalteriaAuth.getToken(app.activity)!!.isExpired())
        // reloadUser has to refresh the expired token first; the asserts after it show that the
        // stored token was replaced by an unexpired one.
        assertTrue(outcome<Void> { CalteriaAuth.reloadUser(app.activity, it) }.succeeded)
        assertNotEquals(expired.accessToken, CalteriaAuth.getToken(app.activity)!!.accessToken)
        assertFalse(CalteriaAuth.getToken(app.activity)!!.isExpired())
    }

    @OptIn(ExperimentalSerializationApi::class)
    @Test
    fun errorInterceptorTakesTheServersMessage() {
        val api = ApiService.create(app.activity)
        // Each case checks that the message is built from the status code and the server's own
        // text, or from the status reason when the server gives none.
        assertEquals("HTTP 401 Unknown access key", httpMessage { api.getJwtToken("wrong") })
        assertEquals("HTTP 400 Wrong login or password", httpMessage {
            api.getTokenByPassword("http://localhost:8765/wl/calteria/oauth/token", "getmynudes-android", login = "tester", password = "x")
        })
        assertEquals("HTTP 422 \"Passwords do not match\"", httpMessage {
            api.registerUser("getmynudes-android", "stub-client-secret", "user${System.nanoTime()}", "a", "b", "e@example.com", true)
        })
        // Calling getUser on the authorize URL yields a plain 400 that carries the standard
        // reason.
        assertEquals("HTTP 400 Bad Request", httpMessage { api.getUser("http://localhost:8765/wl/calteria/oauth/authorize", "x") })
    }

    @Test
    fun hasUpdateComparesSemanticallyAndIsFalseWithoutAVersion() {
        // 1.10.0 tests the part-by-part comparison: as text, 1.10.0 would sort below 1.9.0.
        shadowOf(app.activity.packageManager).getInternalMutablePackageInfo(app.activity.packageName).versionName = "1.10.0"
        assertEquals(false, outcome<Boolean> { CalteriaAuth.hasUpdate(app.activity, it) }.data)
        shadowOf(app.activity.packageManager).getInternalMutablePackageInfo(app.activity.packageName).versionName = "0.1.0"
        // A stored game item without a version name makes hasUpdate false, even for the old
        // installed version 0.1.0.
        InjectorUtil.provideStorage(app.activity).setGameItem(GameItem(appId = app.activity.packageName))
        assertEquals(false, outcome<Boolean> { CalteriaAuth.hasUpdate(app.activity, it) }.data)
    }

    @Test
    fun openInAppStoreFallsBackToTheGamePageAndFailsWhenNeitherOpens() {
        val game = Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:8765/wl/calteria/games/getmynudes"))
        // With checkActivities on, nothing resolves at first, so both the store and the game page
        // fail and the SDK reports the game URL.
        shadowOf(app.activity.application).checkActivities(true)
        assertEquals("Can neither launch game appstore nor open '${game.data}'",
            outcome<Boolean> { CalteriaAuth.openInAppStore(app.activity, it) }.error!!.message)
        // Once only the game page resolves, openInAppStore falls back to it.
        shadowOf(app.activity.packageManager).addResolveInfoForIntent(game, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" }
        })
        assertEquals(true, outcome<Boolean> { CalteriaAuth.openInAppStore(app.activity, it) }.data)
        assertEquals(game.data, shadowOf(app.activity).nextStartedActivity.data)
        // The same fallback works from the application context, and the start is then recorded on
        // the application.
        assertEquals(true, outcome<Boolean> { CalteriaAuth.openInAppStore(app.activity.application, it) }.data)
        assertEquals(game.data, shadowOf(app.activity.application).nextStartedActivity.data)
    }
}
