// Stand-in for the real sign-in and game API server, used by tests and the app's start.
// JDK HttpServer + kotlinx-serialization-json only; all state in memory, seeded from stubs/seed.json.
package stubs

import com.sun.net.httpserver.*
import kotlinx.serialization.json.*
import java.io.*
import java.net.*
import java.security.*
import java.util.Base64
import java.util.concurrent.*

class StubServer(val port: Int = PORT) {
    private class User(val id: Int, val name: String, val pw: String, val email: String, val lang: String?, val avatar: String?, var balance: Int) {
        val points = LinkedHashMap<String, JsonElement>()
    }
    private class Code(val redirect: String, val challenge: String, val user: User)
    private class Tok(val user: User, val client: String, val pair: String, val expires: Long) { var revoked = false }
    private class Req(val method: String, val path: String, val query: Map<String, String>, val body: String, val auth: String?) {
        val form by lazy { parseQuery(body) }
    }
    /** A response; thrown to answer early with an error. */
    private class Http(val status: Int, val type: String, val body: String, val location: String? = null) : Exception(null, null, false, false)

    private val seed = Json.parseToJsonElement(File("stubs/seed.json").readText()).jsonObject
    private val accessKey = seed.s("access_key")
    private val clientId = seed.o("client").s("id")
    private val clientSecret = seed.o("client").s("secret")
    private val ttl = seed["expires_in"]!!.jsonPrimitive.int
    var minVersion: String = seed.s("min_version")
    private val labels = seed.a("whitelabels").associate { it.jsonObject.s("slug") to it.jsonObject }
    private val payments = seed.a("payments").associate { it.jsonObject.s("payment_id") to it.jsonObject["debit_amount"]!!.jsonPrimitive.int }
    private val users = LinkedHashMap<String, User>()
    private val keyTokens = HashSet<String>()
    private val codes = HashMap<String, Code>()
    private val access = HashMap<String, Tok>()
    private val refreshes = HashMap<String, Tok>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    init {
        for (u in seed.a("users").map { it.jsonObject }) users[u.s("username")] = User(u["id"]!!.jsonPrimitive.int, u.s("username"),
            u.s("password"), u.s("email"), u.n("language"), u.n("avatar_url"), u["balance"]?.jsonPrimitive?.int ?: 0)
    }

    fun start(): StubServer = apply {
        val p = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }
        s.executor = p
        Thread { s.start() }.apply { isDaemon = true; start(); join() } // so the dispatcher thread is a daemon too
        server = s; pool = p
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow(); server = null; pool = null
    }

    fun credit(username: String, amount: Int) = synchronized(this) {
        (users[username] ?: throw IllegalArgumentException("Unknown user '$username'")).balance += amount
    }

    private fun handle(ex: HttpExchange) {
        val r = try {
            val u = ex.requestURI
            val q = Req(ex.requestMethod, u.rawPath.trimEnd('/'), parseQuery(u.rawQuery), ex.requestBody.readBytes().decodeToString(), ex.requestHeaders.getFirst("Authorization"))
            synchronized(this) { route(q) }
        } catch (h: Http) { h } catch (e: Exception) { msg(500, "Internal error: $e") }
        val bytes = r.body.toByteArray()
        ex.responseHeaders.add("Content-Type", r.type)
        r.location?.let { ex.responseHeaders.add("Location", it) }
        ex.sendResponseHeaders(r.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(q: Req): Http {
        val m = Regex("/wl/([^/]+)(/.*)?").matchEntire(q.path)
        if (m != null && m.groupValues[1] !in labels) return msg(404, "Unknown whitelabel '${m.groupValues[1]}'")
        val rest = m?.groupValues?.get(2)
        val key = when {
            rest == null -> q.path
            rest.startsWith("/api/v1/payments/") -> "~/api/v1/payments/*"
            else -> "~$rest"
        }
        val found = routes.keys.filter { it.substringAfter(' ') == key }
        if (found.isEmpty()) return msg(404, "Not found")
        val h = routes["${q.method} $key"] ?: return msg(405, "Method ${q.method} not allowed; use ${found.joinToString { it.substringBefore(' ') }}")
        return h(q)
    }

    // "~" marks paths under a whitelabel's url (/wl/<slug>)
    private val routes: Map<String, (Req) -> Http> = mapOf(
        "POST /api/v1/authenticate" to { q ->
            val k = q.form["access_key"]
            if (k != accessKey) throw msg(401, if (k.isNullOrEmpty()) "access_key is missing" else "Unknown access key")
            ok("token", rnd().also { keyTokens += it })
        },
        "GET /api/v1/whitelabels" to { q ->
            keyToken(q)
            json(200, obj("whitelabels" to JsonArray(labels.values.map(::labelJson)), "min_version" to minVersion))
        },
        "POST /api/v1/register" to ::register,
        "GET ~/oauth/authorize" to { q -> authorizeProblem(q.query, true)?.let(::badPage) ?: form(q.path, q.query, null) },
        "POST ~/oauth/authorize" to ::authorize,
        "POST ~/oauth/token" to ::token,
        "GET ~/api/v1/me" to { q ->
            val u = bearer(q)
            json(200, obj("user" to obj("id" to u.id, "email" to u.email, "username" to u.name, "avatar_url" to u.avatar, "language" to u.lang, "balance" to u.balance)))
        },
        "GET ~/api/v1/payments/*" to { q ->
            bearer(q)
            val id = q.path.substringAfterLast('/')
            json(200, obj("payment_id" to id, "debit_amount" to (payments[id] ?: throw msg(404, "Unknown payment '$id'"))))
        },
        "POST ~/api/v1/payments" to ::pay,
        "PUT ~/api/v1/me/data_point_collection" to ::dataPoints,
        "GET ~/api/v1/quests/current" to { q -> quest(bearer(q)) },
        "GET ~/api/v1/items" to { q -> keyToken(q); json(200, obj("items" to seed["items"])) },
        "GET ~/logout" to { q ->
            val redirect = q.query["redirect_uri"]?.takeIf { it.isNotEmpty() } ?: throw msg(400, "redirect_uri is missing")
            access[q.query["token"]]?.let { it.revoked = true; refreshes[it.pair]?.revoked = true }
            redirect(redirect, "logout=true")
        },
    )

    private fun labelJson(o: JsonObject): JsonObject {
        val a = abs(o).jsonObject
        val url = a.s("url")
        return JsonObject(a + mapOf("authorize_url" to "/oauth/authorize", "token_url" to "/oauth/token", "profile_url" to "/api/v1/me")
            .mapValues { JsonPrimitive(url + it.value) })
    }

    /** Prefixes every string that starts with "/" with this server's address. */
    private fun abs(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { abs(it.value) })
        is JsonArray -> JsonArray(e.map(::abs))
        else -> if (e is JsonPrimitive && e.isString && e.content.startsWith("/")) JsonPrimitive("http://localhost:$port" + e.content) else e
    }

    private fun register(q: Req): Http {
        val f = q.form
        if (f["client_id"] != clientId) throw msg(401, "Unknown client_id '${f["client_id"].orEmpty()}'")
        if (f["client_secret"] != clientSecret) throw msg(401, "Wrong client_secret")
        val name = f["username"].orEmpty().trim(); val pw = f["password"].orEmpty(); val mail = f["email"].orEmpty().trim()
        val errs = listOfNotNull(
            "Username is missing".takeIf { name.isEmpty() },
            "Password is missing".takeIf { pw.isEmpty() },
            "Email is missing".takeIf { mail.isEmpty() },
            "Passwords do not match".takeIf { pw != f["passwordConfirmation"].orEmpty() },
            "Terms of use must be accepted".takeIf { f["checkTermsOfUse"] != "true" },
            "Username '$name' is already taken".takeIf { name in users })
        if (errs.isNotEmpty()) throw json(422, obj("errors" to JsonArray(errs.map(::JsonPrimitive))))
        newUser(name, pw, mail, "en")
        return json(201, obj("message" to "User created"))
    }

    private fun find(login: String, pw: String) = users.values.firstOrNull { (it.name == login || it.email == login) && it.pw == pw }

    private fun newUser(name: String, pw: String, mail: String, lang: String?) =
        User((users.values.maxOfOrNull { it.id } ?: 0) + 1, name, pw, mail, lang, null, 0).also { users[name] = it }

    private fun authorizeProblem(f: Map<String, String>, get: Boolean) = when {
        f["client_id"] != clientId -> "Unknown client_id '${f["client_id"].orEmpty()}'"
        f["code_challenge"].isNullOrEmpty() -> "code_challenge is missing"
        f["redirect_uri"].isNullOrEmpty() -> "redirect_uri is missing"
        get && f["code_challenge_method"] != "S256" -> "code_challenge_method must be S256"
        get && f["response_type"] != "code" -> "response_type must be code"
        else -> null
    }

    private fun badPage(reason: String) = page(400, "Bad request", "<h1>Bad request</h1>\n<p class=\"error\">${esc(reason)}</p>")

    private fun form(action: String, f: Map<String, String>, error: String?): Http {
        val reg = f["force_registration"] == "true"
        val title = if (reg) "Create account" else "Sign in"
        val hidden = listOf("client_id", "redirect_uri", "code_challenge", "force_registration", "locale").joinToString("") {
            "<input type=\"hidden\" name=\"$it\" value=\"${esc(f[it].orEmpty())}\">\n"
        }
        return page(200, title, "<h1>$title</h1>\n" + (error?.let { "<p class=\"error\">${esc(it)}</p>\n" } ?: "") +
            "<form method=\"post\" action=\"${esc(action)}\">\n$hidden<input name=\"login\">\n<input name=\"password\" type=\"password\">\n" +
            (if (reg) "<input name=\"email\">\n" else "") + "<button type=\"submit\">$title</button>\n</form>")
    }

    private fun authorize(q: Req): Http {
        val f = q.form
        authorizeProblem(f, false)?.let { return badPage(it) }
        val login = f["login"].orEmpty().trim(); val pw = f["password"].orEmpty(); val mail = f["email"].orEmpty().trim()
        val reg = f["force_registration"] == "true"
        val problem = when {
            login.isEmpty() || pw.isEmpty() || (reg && mail.isEmpty()) -> if (reg) "Username, password and email are required" else "Login and password are required"
            reg && login in users -> "Username '$login' is already taken"
            !reg && find(login, pw) == null -> "Wrong login or password"
            else -> null
        }
        if (problem != null) return form(q.path, f, problem)
        val user = if (reg) newUser(login, pw, mail, f["locale"]) else find(login, pw)!!
        val code = rnd()
        codes[code] = Code(f["redirect_uri"]!!, f["code_challenge"]!!, user)
        // Only code is appended to redirect_uri: a state value sent to the authorize page is
        // neither kept in the form's hidden fields nor returned, whereas RFC 6749 requires the
        // server to echo state back when the client sent one.
        return redirect(f["redirect_uri"]!!, "code=$code")
    }

    private fun token(q: Req): Http {
        val f = q.form
        fun err(e: String, d: String) = json(400, obj("error" to e, "error_description" to d))
        fun need(k: String) = f[k]?.takeIf { it.isNotEmpty() } ?: throw err("invalid_request", "$k is missing")
        val cid = need("client_id")
        if (cid != clientId) throw err("invalid_client", "Unknown client_id '$cid'")
        if (f["client_secret"].let { it != null && it != clientSecret }) throw err("invalid_client", "Wrong client_secret")
        // The password grant reads the user from a field named login, while RFC 6749 names that
        // parameter username.
        val user = when (val g = need("grant_type")) {
            "authorization_code" -> {
                val code = need("code"); val redirect = need("redirect_uri"); val verifier = need("code_verifier")
                // Authorization codes here stay valid until they are redeemed or the server stops,
                // and a repeated code only gets invalid_grant while the tokens already issued from
                // it stay live; RFC 6749 requires codes to expire shortly after issue and says the
                // server should revoke tokens issued from a reused code.
                val c = codes.remove(code) ?: throw err("invalid_grant", "Unknown or already used authorization code")
                if (redirect != c.redirect) throw err("invalid_grant", "redirect_uri does not match the authorization request")
                if (s256(verifier) != c.challenge) throw err("invalid_grant", "code_verifier does not match the code_challenge")
                c.user
            }
            "password" -> find(need("login"), need("password")) ?: throw err("invalid_grant", "Wrong login or password")
            "refresh_token" -> {
                val t = refreshes[need("refresh_token")]?.takeIf { it.client == cid } ?: throw err("invalid_grant", "Unknown refresh token")
                if (t.revoked) throw err("invalid_grant", "Refresh token was revoked")
                t.revoked = true
                t.user
            }
            else -> throw err("unsupported_grant_type", "Unsupported grant_type '$g'")
        }
        val at = rnd(); val rt = rnd()
        access[at] = Tok(user, cid, rt, System.currentTimeMillis() + ttl * 1000L)
        refreshes[rt] = Tok(user, cid, at, Long.MAX_VALUE)
        // The token response carries no Cache-Control header, whereas RFC 6749 requires token
        // responses to send Cache-Control: no-store.
        return json(200, obj("access_token" to at, "refresh_token" to rt, "token_type" to "Bearer", "expires_in" to ttl))
    }

    private fun keyToken(q: Req) {
        if ((q.auth ?: throw msg(401, "Missing Authorization header")) !in keyTokens) throw msg(401, "Unknown API token")
    }

    private fun bearer(q: Req): User {
        val h = q.auth ?: throw msg(401, "Missing Authorization header")
        if (!h.startsWith("Bearer ")) throw msg(401, "Authorization must be 'Bearer <access token>'")
        val t = access[h.substring(7).trim()] ?: throw msg(401, "Unknown access token")
        if (t.revoked) throw msg(401, "Access token was revoked")
        if (t.expires < System.currentTimeMillis()) throw msg(401, "Access token expired")
        return t.user
    }

    private fun pay(q: Req): Http {
        val u = bearer(q)
        val id = q.form["paymentId"]?.takeIf { it.isNotEmpty() } ?: throw msg(422, "paymentId is missing")
        val due = payments[id] ?: throw msg(404, "Unknown payment '$id'")
        val amount = q.form["amount"]?.let { it.toIntOrNull() ?: throw msg(422, "amount '$it' is not a whole number") } ?: due
        if (amount <= 0) throw msg(422, "amount must be positive")
        if (u.balance < amount) throw msg(402, "Insufficient balance: $amount needed, ${u.balance} available")
        u.balance -= amount
        return ok("status", "ok")
    }

    private fun dataPoints(q: Req): Http {
        val u = bearer(q)
        val bad = msg(422, "Body must be JSON {\"data_points\": [{\"field\": \"...\", \"value\": \"...\"}]}")
        val arr = try { Json.parseToJsonElement(q.body).jsonObject.a("data_points") } catch (e: Exception) { throw bad }
        val pts = arr.map { p ->
            val field = ((p as? JsonObject)?.get("field") as? JsonPrimitive)?.takeIf { it.isString && it.content.isNotBlank() }
            (field?.content ?: throw msg(422, "Each data point needs a non-empty string 'field' and a 'value'")) to
                (p.jsonObject["value"] ?: throw msg(422, "Data point '${field.content}' has no 'value'"))
        }
        u.points.putAll(pts)
        return ok("status", "ok")
    }

    private fun quest(u: User): Http {
        val earned = u.points.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.let { k to Math.round(it).toInt() } }
        val total = earned.sumOf { it.second }
        val best = seed.a("best_players")
        val attempt = obj("position" to 1 + best.count { it.jsonObject["score"]!!.jsonPrimitive.long > total },
            "name" to u.name, "cover_picture_url" to u.avatar, "score" to total)
        return json(200, obj("quest" to abs(seed["quest"]!!), "leaders" to abs(seed["leaders"]!!), "best_players" to abs(best),
            "user_clan_attempt" to null, "user_attempt" to attempt.takeIf { earned.isNotEmpty() },
            "user_score" to obj("total" to total, "earned_points" to JsonArray(earned.map { (k, p) -> obj("points" to p, "title" to k) }))))
    }

    private fun json(status: Int, e: JsonElement) = Http(status, "application/json; charset=utf-8", e.toString())
    private fun msg(status: Int, text: String) = json(status, obj("message" to text))
    private fun ok(k: String, v: String) = json(200, obj(k to v))
    private fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { (k, v) ->
        k to when (v) { is JsonElement -> v; is Number -> JsonPrimitive(v); is String -> JsonPrimitive(v); else -> JsonNull } })
    private fun page(status: Int, title: String, body: String) =
        Http(status, "text/html; charset=utf-8", "<!doctype html>\n<html><head><title>$title</title></head><body>\n$body\n</body></html>\n")
    private fun redirect(uri: String, p: String) = Http(302, "text/plain", "", "$uri${if ('?' in uri) '&' else '?'}$p")
    private fun JsonObject.s(k: String) = this[k]!!.jsonPrimitive.content
    private fun JsonObject.n(k: String) = this[k]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.o(k: String) = this[k]!!.jsonObject
    private fun JsonObject.a(k: String) = this[k]!!.jsonArray

    companion object {
        const val PORT = 8765
        private val rng = SecureRandom()
        private var instance: StubServer? = null

        /** Starts one in-process server when nothing answers on PORT yet; returns it, or null when another process already serves PORT. */
        @JvmStatic @Synchronized
        fun ensureRunning(): StubServer? {
            instance?.takeIf { it.server != null }?.let { return it }
            try { Socket().use { it.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 500) }; return null } catch (e: IOException) { }
            return try { StubServer().start().also { instance = it } } catch (e: BindException) { null }
        }

        private val b64 = Base64.getUrlEncoder().withoutPadding()
        private fun rnd() = b64.encodeToString(ByteArray(24).also(rng::nextBytes))
        private fun s256(v: String) = b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.US_ASCII)))
        private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
        private fun dec(s: String) = try { URLDecoder.decode(s, "UTF-8") } catch (e: Exception) { s }
        private fun parseQuery(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=', "")) }
    }
}

fun main(args: Array<String>) {
    val s = StubServer(args.getOrNull(0)?.toInt() ?: StubServer.PORT).start()
    println("stand-in server on http://localhost:${s.port}/")
    Thread.currentThread().join()
}
