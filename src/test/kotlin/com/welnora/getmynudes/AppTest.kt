package com.welnora.getmynudes

import com.calteria.auth.OnResult
import com.calteria.auth.util.InjectorUtil
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app for each test, as AppRun does, with the SDK's process-wide Repository reset. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: App

    @Before
    fun startApp() {
        InjectorUtil::class.java.getDeclaredField("repository").apply { isAccessible = true }.set(InjectorUtil, null)
        app = App()
        app.call("init", """{"clientId":"getmynudes-android"}""")
    }

    /** The last answer or event of that name that the page received. */
    fun received(name: String): JSONObject =
        JSONObject(app.log.last { it.startsWith("< $name ") }.removePrefix("< $name ").removePrefix("error "))

    fun signIn(login: String = "tester", password: String = "tester-pass") {
        app.call("login")
        app.browser("""{"login":"$login","password":"$password"}""")
    }

    /** Signs up a new user through the registration page and returns the name. */
    fun signUp(): String = "user${System.nanoTime()}".also {
        app.call("signup")
        app.browser("""{"login":"$it","password":"pass-$it","email":"$it@example.com"}""")
    }

    class Outcome<T> : OnResult<T> {
        var data: T? = null
        var error: Throwable? = null
        var succeeded = false
        override fun onSuccess(data: T?) { succeeded = true; this.data = data }
        override fun onFailure(t: Throwable?) { error = t }
    }

    fun <T> outcome(start: (Outcome<T>) -> Unit): Outcome<T> = Outcome<T>().also { start(it); app.settle() }
}
