/*
 * Calls each plugin method through the bridge exactly as the page does, and checks what the page
 * receives by reading the last answer or event from app.log with received. Methods such as login
 * or reloadUser answer with an empty object at once, and their result arrives later as an event
 * that the page listens to. The get methods answer from the cache. Users and balances come from
 * the stub server, which the tests credit directly.
 */
package com.welnora.getmynudes

import com.calteria.auth.CalteriaAuth
import com.calteria.auth.util.InjectorUtil
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The plugin's methods, called through MainActivity's bridge as the web page calls them. */
class CalteriaAuthPluginTest : AppTest() {
    /**
     * Event data holds the user as a JSON string, so it has to be parsed a second time.
     */
    private fun user(answer: JSONObject) = JSONObject(answer.getString("user"))

    @Test
    fun initStoresTheTrimmedClientIdAndRefusesAMissingOne() {
        assertNotNull(app.activity.bridge.getPlugin("CalteriaAuth"))
        // Whitespace and the trailing newline around the client id are stripped before it is
        // stored on the Repository.
        app.call("init", """{"clientId":"  my-client \n"}""")
        assertEquals("my-client", InjectorUtil.provideRepository(app.activity).clientId)
        assertTrue("< init {}" in app.log)

        // A missing clientId shows up as an uncaught exception on another thread, with an
        // AssertionError in its cause chain; a temporary handler collects it and the old handler
        // is restored afterwards.
        val crashes = mutableListOf<Throwable>()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            app.call("init")
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertTrue(generateSequence(crashes.single()) { it.cause }.any { it is AssertionError })
    }

    @Test
    fun loginSignsInThroughTheBrowser() {
        signIn()
        assertEquals("tester", user(received("onAuthEvent")).getString("username"))
        assertTrue("< login {}" in app.log)
        // Recreated (the screen turned) while the browser shows the sign-in page: it opens once.
        app.call("login")
        // Recreating the waiting sign-in activity must not open the browser a second time, so the
        // counts stay at two pages and two user events, one for each login.
        app.auth!!.recreate()
        app.settle()
        app.browser("""{"login":"tester","password":"tester-pass"}""")
        assertEquals(2, app.log.count { it.startsWith("browser: Sign in") })
        assertEquals(2, app.log.count { it.startsWith("< onAuthEvent {\"user\"") })
    }

    @Test
    fun loginFallsBackToEnglishAndClosesWhenTheUserComesBack() {
        // Each pair is the given locale and the language that the Repository then holds; 'back'
        // leaves the browser without signing in, so no auth event is sent.
        for ((given, stored) in listOf("" to "en", "ja" to "ja", "pt-BR" to "en")) {
            app.call("login", """{"locale":"$given"}""")
            assertEquals(stored, InjectorUtil.provideRepository(app.activity).locale.language)
            app.browser("back")
        }
        assertFalse(app.log.any { it.startsWith("< onAuthEvent") })
    }

    @Test
    fun signupRegistersANewUser() {
        val name = signUp()
        assertTrue("< signup {}" in app.log)
        // The registration page text must include the email input, which App shows as [email].
        assertTrue(app.log.any { it.startsWith("browser: Create account") && "[email]" in it })
        assertEquals(name, user(received("onAuthEvent")).getString("username"))
    }

    @Test
    fun logoutClearsTheLocalData() {
        signIn()
        app.call("logout")
        assertTrue("< logout {}" in app.log)
        // Logout answers the call, then sends an auth event that carries no user.
        assertEquals("{}", received("onAuthEvent").toString())
        assertNull(CalteriaAuth.getUser(app.activity))
        assertNull(CalteriaAuth.getToken(app.activity))
        assertNull(CalteriaAuth.getWhitelabel(app.activity))
        // Besides the user and the token, logout also clears the whitelabel and the game item.
        assertNull(InjectorUtil.provideStorage(app.activity).getGameItem())
    }

    @Test
    fun getUserAnswersTheCachedUser() {
        app.call("getUser")
        // Before sign-in the cached user is JSON null, which arrives as the string 'null'.
        assertEquals("null", received("getUser").getString("user"))
        signIn()
        app.call("getUser")
        assertEquals("tester@example.com", user(received("getUser")).getString("email"))
    }

    @Test
    fun reloadUserLoadsTheUserAgain() {
        val name = signUp()
        // Credits the new user on the stub, so the reloaded profile must show 7 rather than the
        // cached balance.
        app.server!!.credit(name, 7)
        app.call("reloadUser")
        assertEquals(7, user(received("onReloadUserEvent")).getInt("balance"))
        assertTrue("< reloadUser {}" in app.log)
    }

    @Test
    fun getTokenAnswersTheCachedToken() {
        app.call("getToken")
        assertEquals("null", received("getToken").getString("token"))
        signIn()
        app.call("getToken")
        val token = JSONObject(received("getToken").getString("token"))
        assertEquals(CalteriaAuth.getToken(app.activity)!!.accessToken, token.getString("accessToken"))
        assertFalse(CalteriaAuth.getToken(app.activity)!!.isExpired())
    }

    @Test
    fun refreshTokenTradesTheRefreshToken() {
        signIn()
        val before = CalteriaAuth.getToken(app.activity)!!
        app.call("refreshToken")
        val after = JSONObject(received("onRefreshTokenEvent").getString("token"))
        assertNotEquals(before.accessToken, after.getString("accessToken"))
        assertTrue("< refreshToken {}" in app.log)
        app.call("refreshToken") // the old refresh token was traded, the new one works
        assertFalse(received("onRefreshTokenEvent").has("error"))
    }

    @Test
    fun getWhitelabelAnswersTheCachedWhitelabel() {
        // getWhitelabel only reads the cache, which stays empty until loadWhitelabel fetches the
        // whitelabel.
        app.call("getWhitelabel")
        assertEquals("null", received("getWhitelabel").getString("whitelabel"))
        app.call("loadWhitelabel")
        app.call("getWhitelabel")
        assertEquals("calteria", JSONObject(received("getWhitelabel").getString("whitelabel")).getString("slug"))
    }

    @Test
    fun loadWhitelabelLoadsTheAppsWhitelabel() {
        app.call("loadWhitelabel")
        val whitelabel = JSONObject(received("onLoadWhitelabelEvent").getString("whitelabel"))
        assertEquals("http://localhost:8765/wl/calteria/oauth/token", whitelabel.getString("tokenUrl"))
        assertTrue("< loadWhitelabel {}" in app.log)
    }

    @Test
    fun proceedPaymentIsRefusedUnpaidAndDebitsACreditedUser() {
        val name = signUp()
        // A new user has no balance, so paying 50 fails; after a credit of 60 the same payment
        // goes through.
        app.call("proceedPayment", """{"paymentId":"101","amount":50}""")
        assertTrue(received("onProceedPaymentEvent").getString("error").contains("Insufficient balance"))
        assertTrue("< proceedPayment {}" in app.log)
        app.server!!.credit(name, 60)
        app.call("proceedPayment", """{"paymentId":"101","amount":50}""")
        assertTrue(received("onProceedPaymentEvent").getBoolean("proceedPayment"))
        // Without a paymentId, the event carries the SDK's error text instead of a result.
        app.call("proceedPayment", """{"amount":5}""")
        assertEquals("The paymentId can't be null.", received("onProceedPaymentEvent").getString("error"))
    }

    @Test
    fun loadCurrentQuestLoadsTheQuest() {
        signIn()
        app.call("loadCurrentQuest")
        val quest = JSONObject(received("onCurrentQuestEvent").getString("currentQuest"))
        assertEquals("Spring Quest", quest.getJSONObject("quest").getString("title"))
        assertTrue("< loadCurrentQuest {}" in app.log)
    }

    @Test
    fun loadPaymentInfoLoadsThePaymentOrTheServersError() {
        signIn()
        app.call("loadPaymentInfo", """{"paymentId":"102"}""")
        assertEquals(200, JSONObject(received("onPaymentInfoEvent").getString("paymentInfo")).getInt("debitAmount"))
        assertTrue("< loadPaymentInfo {}" in app.log)
        // With no paymentId the call still reaches the server, and the server's 405 message is
        // passed to the page as the event's error.
        app.call("loadPaymentInfo")
        assertEquals("HTTP 405 Method GET not allowed; use POST", received("onPaymentInfoEvent").getString("error"))
    }
}
