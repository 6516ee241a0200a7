package com.welnora.getmynudes

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import com.getcapacitor.MessageHandler
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowWebView
import stubs.StubServer

/**
 * The app's start: `mvn -q test -Dtest=AppRun -Dcalls=<file>`. Runs the real MainActivity under
 * Robolectric and reads plugin calls from the file, one a line: `<method> <json options>`, or
 * `browser {"login": …, "password": …}` / `browser back` for the sign-in page.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val app = App(echo = true)
        File(System.getProperty("calls") ?: error("Give the calls file: -Dcalls=<file>")).forEachLine { line ->
            val (command, argument) = (line.trim().split(Regex("\\s+"), 2) + "").let { it[0] to it[1] }
            when {
                command.isEmpty() || command.startsWith("#") -> Unit
                command == "browser" -> app.browser(argument)
                else -> app.call(command, argument.ifBlank { "{}" })
            }
        }
    }
}

/**
 * Does the web page's part (listeners, plugin calls through Capacitor's androidBridge, the answers
 * it receives) and the browser's part (the sign-in pages of the stand-in server, the redirect back
 * into the app). Everything the page receives and the browser shows is kept in [log].
 */
class App(private val echo: Boolean = false) {
    val log = mutableListOf<String>()
    val server: StubServer? = StubServer.ensureRunning()
    val activity: MainActivity
    private val handler: MessageHandler
    private val listeners = HashMap<String, String>()
    private var nextCallbackId = 0
    private var lastScript: String? = null
    /** The sign-in activity that the app started and that waits for the browser, if any. */
    var auth: ActivityController<out Activity>? = null
    private var authRequest: IntentForResult? = null
    private var pageUrl: String? = null
    private var page = ""

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.0.0"
        })
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        // The page listens to each of the plugin's events before it calls anything.
        for (field in CalteriaAuthPlugin::class.java.declaredFields.filter { it.name.endsWith("_EVENT") }) {
            field.isAccessible = true
            val event = field.get(null) as String
            listeners[post("addListener", """{"eventName":"$event"}""")] = event
        }
        settle()
    }

    /** Calls a plugin method as the page does, then waits until the app is quiet. */
    fun call(method: String, options: String = "{}") {
        show("> $method $options")
        post(method, options)
        settle()
    }

    /** `back` returns to the app; otherwise the JSON values fill the page's form and submit it. */
    fun browser(argument: String) {
        show("> browser $argument")
        if (argument == "back") {
            auth?.restart()?.start()?.resume()
        } else {
            val values = JSONObject(argument)
            val fields = Regex("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").findAll(page)
                .associate { it.groupValues[1] to unescape(it.groupValues[2]) } +
                values.keys().asSequence().associateWith { values.getString(it) }
            val action = Regex("<form method=\"post\" action=\"([^\"]*)\"").find(page)?.groupValues?.get(1)
                ?: return show("browser: the page has no form")
            open(URL(URL(pageUrl), unescape(action)).toString(),
                fields.entries.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") })
        }
        settle()
    }

    private fun post(method: String, options: String): String {
        val callbackId = (++nextCallbackId).toString()
        handler.postMessage(JSONObject().put("callbackId", callbackId).put("pluginId", "CalteriaAuth")
            .put("methodName", method).put("options", JSONObject(options)).toString())
        return callbackId
    }

    /** Runs the app until nothing has happened for a while and no request or plugin call runs. */
    fun settle(quietMillis: Long = 400) {
        val giveUp = System.currentTimeMillis() + 60_000
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < quietMillis && System.currentTimeMillis() < giveUp) {
            if (step()) quietSince = System.currentTimeMillis() else Thread.sleep(5)
            if (busy()) quietSince = System.currentTimeMillis()
        }
    }

    private fun busy() = Thread.getAllStackTraces().keys.any { thread ->
        thread.state == Thread.State.RUNNABLE && WORKERS.any { thread.name.startsWith(it) }
    }

    private fun step(): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        var progressed = false
        while (!looper.isIdle) {
            looper.runOneTask()
            receive()
            progressed = true
        }
        // Robolectric keeps every start the app makes in one list.
        shadowOf(activity).nextStartedActivityForResult?.let { started ->
            val component = started.intent.component
            if (component == null) {
                // A browser (Custom Tab) covers the activity that opened it and shows the page;
                // other apps (an app store) are outside this run.
                val url = started.intent.dataString
                if (url?.startsWith("http") != true) return true
                auth?.pause()?.stop()
                open(url)
            } else {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(component.className) as Class<Activity>
                authRequest = started
                auth = Robolectric.buildActivity(type, started.intent).setup()
            }
            return true
        }
        val controller = auth ?: return progressed
        if (controller.get().isFinishing) {
            val shadow = shadowOf(controller.get())
            auth = null
            controller.pause().stop().destroy()
            val request = authRequest!!
            if (request.requestCode >= 0) {
                shadowOf(activity).receiveResult(request.intent, shadow.resultCode, shadow.resultIntent)
            }
            return true
        }
        return progressed
    }

    /** What the page receives: `window.Capacitor.fromNative({...})`, a call's answer or an event. */
    private fun receive() {
        val script = shadowOf(activity.bridge.webView).lastEvaluatedJavascript
        if (script === lastScript || script == null || !script.startsWith(FROM_NATIVE)) return
        lastScript = script
        val message = JSONObject(script.removePrefix(FROM_NATIVE).removeSuffix(")"))
        val name = listeners[message.getString("callbackId")] ?: message.getString("methodName")
        show(if (message.getBoolean("success")) "< $name ${message.optJSONObject("data") ?: "{}"}"
             else "< $name error ${message.get("error")}")
    }

    /** The browser: loads a page, follows web redirects and hands a redirect into the app to it. */
    private fun open(url: String, form: String? = null) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        if (form != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        val location = connection.getHeaderField("Location")
        if (connection.responseCode / 100 == 3 && location != null) {
            if (location.startsWith("http")) return open(URL(URL(url), location).toString())
            show("browser -> ${location.substringBefore('?')}")
            // Android hands the redirect to the activity that waits for it (singleTask).
            val controller = auth ?: return show("browser: no activity waits for $location")
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location))).restart().start().resume()
            return
        }
        pageUrl = url
        page = (connection.errorStream ?: connection.inputStream).use { it.readBytes().toString(Charsets.UTF_8) }
        show("browser: " + unescape(page.replace(Regex("<input name=\"([^\"]*)\"[^>]*>"), "[$1]")
            .replace(Regex("(?s)<title>.*?</title>|<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()))
    }

    private fun show(line: String) {
        log += line
        if (echo) println(line)
    }

    private fun unescape(text: String) = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&amp;", "&")

    private companion object {
        const val FROM_NATIVE = "window.Capacitor.fromNative("
        /** The threads of plugin calls, of the SDK's requests and of the in-process server. */
        val WORKERS = listOf("CapacitorPlugins", "DefaultDispatcher", "OkHttp", "stub-server")
    }
}
