/*
 * Stand-in for the app's backend (the sign-in service and the portal API with its billing), which
 * can't be had here. A small HTTP server on this machine's loopback that keeps its own state and
 * serves exactly the calls that Api makes, in the shapes the app reads. Billing is a stand-in: a
 * payment stays unpaid unless a test's own call marks it paid. start() points BuildConfig's
 * AUTH_BASE and API_BASE at it through system properties, so it runs before the app is created.
 */
package com.oblatro.stubs

import com.oblatro.app.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    const val DEMO_EMAIL = "demo@oblatro.test"
    const val DEMO_PASSWORD = "demo-pass-123"

    class Plan(val id: String, val name: String, val priceCents: Int, val days: Long, val devices: Int)
    class Location(val city: String, val country: String, val flag: String, val premium: Boolean) {
        val id = UUID.nameUUIDFromBytes(city.toByteArray()).toString()
        val keys = KeyPair()
        var status = "available"
        /** Whether the server answers connects; a listing may still call it available. */
        var online = true
    }
    class Device(val id: String, var name: String, val platform: String, var publicKey: String,
                 val installId: String?, val address: String, val createdAt: Instant) { var lastUsed: Instant = createdAt }
    class Payment(val id: String, val plan: Plan, val createdAt: Instant) { var status = "pending"; var paid = false }
    class Connection(val id: String, val account: Account, val device: Device, val location: Location) {
        var status = "pending"; var open = true; var error: String? = null
    }
    class Account(val email: String, var password: String, var name: String?) {
        var trialUsed = false; var isTrial = false; var plan: Plan? = null; var expiresAt: Instant? = null
        var autoConnect = false; var preferredLocation: String? = null
        val devices = mutableListOf<Device>(); val payments = mutableListOf<Payment>(); val tickets = mutableListOf<JSONObject>()
        fun active() = expiresAt?.isAfter(Instant.now()) == true
        fun deviceLimit() = if (isTrial || plan == null) 1 else plan!!.devices
    }

    private class Fail(val status: Int, val code: String, message: String, val extra: JSONObject = JSONObject()) : Exception(message)

    val plans = listOf(Plan("monthly", "Monthly", 9950, 30, 3), Plan("yearly", "Yearly", 109900, 365, 5))
    lateinit var locations: List<Location>; private set
    private val accounts = mutableMapOf<String, Account>()
    private val accessTokens = mutableMapOf<String, Pair<Account, Instant>>()
    private val refreshTokens = mutableMapOf<String, Account>()
    val connections = mutableListOf<Connection>()
    private var addresses = 1
    private var server: HttpServer? = null
    val url get() = "http://127.0.0.1:${server!!.address.port}"

    /** Starts the server once and points the app at it; call it before the app is created. */
    @Synchronized fun start() {
        if (server != null) return
        reset()
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            createContext("/") { handle(it) }
            start()
        }
        System.setProperty("oblatro.auth_base", url)
        System.setProperty("oblatro.api_base", url)
    }

    /** Back to a fresh state: the demo account and the seeded locations only. */
    @Synchronized fun reset() {
        accounts.clear(); accessTokens.clear(); refreshTokens.clear(); connections.clear()
        accounts[DEMO_EMAIL] = Account(DEMO_EMAIL, DEMO_PASSWORD, "Demo User")
        locations = listOf(Location("Johannesburg", "South Africa", "🇿🇦", false),
            Location("London", "United Kingdom", "🇬🇧", false), Location("Frankfurt", "Germany", "🇩🇪", true))
    }

    fun account(email: String = DEMO_EMAIL) = accounts.getValue(email)
    fun location(city: String) = locations.first { it.city == city }
    @Synchronized fun expireAccessTokens() = accessTokens.replaceAll { _, v -> v.first to Instant.now().minusSeconds(1) }
    @Synchronized fun revokeRefreshTokens() = refreshTokens.clear()
    /** A test's own call: the checkout was paid at the payment provider. */
    @Synchronized fun markPaid(paymentId: String) { accounts.values.flatMap { it.payments }.first { it.id == paymentId }.paid = true }
    /** A test's own call: another phone of this account registers. */
    @Synchronized fun addDevice(email: String, name: String) = newDevice(account(email), name, "android", KeyPair().publicKey.toBase64(), null)

    private fun newDevice(a: Account, name: String, platform: String, key: String, installId: String?) =
        Device(UUID.randomUUID().toString(), name, platform, key, installId, "10.64.0.${++addresses}/32", Instant.now())
            .also { a.devices += it }

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            synchronized(this) { 200 to route(ex, if (text.isBlank()) JSONObject() else JSONObject(text)) }
        } catch (f: Fail) {
            f.status to if (ex.requestURI.path.startsWith("/auth/")) JSONObject().put("msg", f.message).put("error_code", f.code)
            else JSONObject().put("error", f.extra.put("code", f.code).put("message", f.message))
        } catch (e: Exception) {
            400 to JSONObject().put("error", JSONObject().put("code", "BAD_REQUEST").put("message", e.toString()))
        }
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(ex: HttpExchange) = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun bearer(ex: HttpExchange): Account? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        ?.let { accessTokens[it] }?.takeIf { it.second.isAfter(Instant.now()) }?.first

    private fun tokens(a: Account): JSONObject {
        val access = UUID.randomUUID().toString(); val refresh = UUID.randomUUID().toString()
        accessTokens[access] = a to Instant.now().plus(Duration.ofHours(1)); refreshTokens[refresh] = a
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("token_type", "bearer").put("expires_in", 3600)
    }

    private fun route(ex: HttpExchange, b: JSONObject): JSONObject {
        val path = ex.requestURI.path
        val route = "${ex.requestMethod} $path"
        if (path.startsWith("/auth/")) {
            if (ex.requestHeaders.getFirst("apikey") != BuildConfig.AUTH_PUBLISHABLE_KEY) throw Fail(401, "invalid_api_key", "Invalid API key")
            return when (route) {
                "POST /auth/v1/token" -> when (query(ex)["grant_type"]) {
                    "password" -> accounts[b.optString("email")]?.takeIf { it.password == b.optString("password") }
                        ?.let { tokens(it) } ?: throw Fail(400, "invalid_credentials", "Invalid login credentials")
                    "refresh_token" -> refreshTokens.remove(b.optString("refresh_token"))?.let { tokens(it) }
                        ?: throw Fail(400, "refresh_token_not_found", "Invalid Refresh Token")
                    else -> throw Fail(400, "unsupported_grant_type", "Unsupported grant type")
                }
                "PUT /auth/v1/user" -> {
                    val a = bearer(ex) ?: throw Fail(401, "bad_jwt", "Invalid token")
                    if (b.optString("current_password") != a.password) throw Fail(400, "current_password_mismatch", "Current password is incorrect")
                    if (b.optString("password").length < 8) throw Fail(422, "weak_password", "Password should be at least 8 characters.")
                    a.password = b.getString("password")
                    JSONObject().put("email", a.email)
                }
                else -> throw Fail(404, "not_found", "No such route")
            }
        }
        when (route) {
            "GET /api/public/v1/locations" -> return JSONObject().put("locations", JSONArray(locations.map { l ->
                JSONObject().put("id", l.id).put("country", l.country).put("city", l.city).put("flag", l.flag)
                    .put("status", l.status).put("premium", l.premium)
                    .put("load", connections.count { it.open && it.location == l } * 2)
            }))
            "GET /api/public/v1/app/plans" -> return JSONObject().put("plans", JSONArray(plans.map {
                JSONObject().put("id", it.id).put("name", it.name).put("price_cents", it.priceCents)
            }))
        }
        val a = bearer(ex) ?: throw Fail(401, "UNAUTHORIZED", "Please sign in.")
        val ok = JSONObject().put("ok", true)
        if (route.startsWith("DELETE /api/public/v1/devices/")) {
            val d = a.devices.firstOrNull { it.id == path.substringAfterLast('/') } ?: throw Fail(404, "DEVICE_NOT_FOUND", "Device not found.")
            a.devices.remove(d); connections.filter { it.device == d }.forEach { it.open = false }
            return ok
        }
        return when (route) {
            "GET /api/public/v1/account" -> JSONObject().put("email", a.email)
                .put("subscription", JSONObject().put("status", if (a.active()) "active" else "inactive"))
            "GET /api/public/v1/preferences" -> prefs(a)
            "PUT /api/public/v1/preferences" -> {
                a.autoConnect = b.optBoolean("auto_connect")
                a.preferredLocation = if (b.isNull("preferred_location_id")) null else b.getString("preferred_location_id")
                prefs(a)
            }
            "POST /api/public/v1/devices" -> register(a, b)
            "GET /api/public/v1/devices" -> JSONObject().put("devices", JSONArray(a.devices.map(::device)))
            "POST /api/public/v1/connect" -> connect(a, b)
            "POST /api/public/vpn/heartbeat" -> {
                val c = conn(a, b)
                if (!a.active()) { c.open = false; throw Fail(403, "SUBSCRIPTION_EXPIRED", "Your package has ended.") }
                c.status = b.getString("status"); c.error = b.optString("error_message").ifEmpty { null }
                if (c.status != "connected") c.open = false
                ok
            }
            "POST /api/public/vpn/disconnect" -> { conn(a, b).apply { open = false; status = "disconnected" }; ok }
            "GET /api/public/v1/app/subscription" -> subscription(a)
            "GET /api/public/v1/app/profile" -> profile(a)
            "PUT /api/public/v1/app/profile" -> { a.name = b.optString("full_name").trim().ifEmpty { null }; profile(a) }
            "POST /api/public/v1/app/trial" -> {
                if (a.trialUsed) throw Fail(409, "TRIAL_ALREADY_USED", "You have already used your free trial.")
                a.trialUsed = true; a.isTrial = true; a.expiresAt = Instant.now().plus(Duration.ofDays(7))
                subscription(a)
            }
            "GET /api/public/v1/app/payments" -> JSONObject().put("payments", JSONArray(a.payments.map {
                JSONObject().put("id", it.id).put("created_at", it.createdAt.toString()).put("plan", it.plan.name)
                    .put("amount_cents", it.plan.priceCents).put("status", it.status)
            }))
            "POST /api/public/v1/app/checkout" -> {
                val plan = plans.firstOrNull { it.id == b.optString("plan_id") } ?: throw Fail(404, "PLAN_NOT_FOUND", "No such package.")
                val p = Payment(UUID.randomUUID().toString(), plan, Instant.now()).also { a.payments += it }
                JSONObject().put("payment_id", p.id).put("checkout_url", "$url/pay/${p.id}")
                    .put("amount_cents", plan.priceCents).put("status", p.status)
            }
            "POST /api/public/v1/app/payments/confirm" -> {
                val done = a.payments.filter { it.status == "pending" && it.paid }.onEach { succeed(a, it) }
                JSONObject().put("activated", done.isNotEmpty()).put("subscription", subscription(a))
            }
            "POST /api/public/v1/app/payments/close" -> {
                val p = a.payments.firstOrNull { it.id == b.optString("payment_id") } ?: throw Fail(404, "PAYMENT_NOT_FOUND", "Payment not found.")
                if (p.status == "pending") {
                    if (p.paid) succeed(a, p) else p.status = if (b.optString("outcome") == "failed") "failed" else "cancelled"
                }
                JSONObject().put("id", p.id).put("status", p.status)
            }
            "GET /api/public/v1/app/tickets" -> JSONObject().put("tickets", JSONArray(a.tickets))
            "POST /api/public/v1/app/tickets" -> {
                val subject = b.optString("subject").trim(); val message = b.optString("message").trim()
                if (subject.isEmpty() || message.isEmpty()) throw Fail(400, "VALIDATION_ERROR", "Subject and message are required.")
                val t = JSONObject().put("id", UUID.randomUUID().toString()).put("subject", subject).put("message", message)
                    .put("status", "open").put("created_at", Instant.now().toString())
                a.tickets.add(0, t)
                JSONObject().put("ticket", t)
            }
            else -> throw Fail(404, "NOT_FOUND", "No such route.")
        }
    }

    private fun prefs(a: Account) = JSONObject().put("auto_connect", a.autoConnect)
        .put("preferred_location_id", a.preferredLocation ?: JSONObject.NULL)

    private fun device(d: Device) = JSONObject().put("id", d.id).put("name", d.name).put("platform", d.platform)
        .put("created_at", d.createdAt.toString()).put("last_used_at", d.lastUsed.toString())

    private fun profile(a: Account) = JSONObject().put("full_name", a.name ?: JSONObject.NULL).put("email", a.email)
        .put("signed_in_with_google", false)

    private fun subscription(a: Account): JSONObject {
        val active = a.active()
        val access = when {
            active -> if (a.isTrial) "TRIAL_ACTIVE" else "ACTIVE"
            a.expiresAt == null -> "NONE"
            a.isTrial -> "TRIAL_EXPIRED"
            else -> "EXPIRED"
        }
        val left = a.expiresAt?.let { Duration.between(Instant.now(), it) }?.takeIf { active }
        return JSONObject().put("allowed", active).put("is_trial", a.isTrial).put("access", access)
            .put("plan", if (a.isTrial) "Free trial" else a.plan?.name ?: JSONObject.NULL)
            .put("days_remaining", left?.let { (it.toHours() + 23) / 24 } ?: 0)
            .put("expires_at", a.expiresAt?.toString() ?: JSONObject.NULL)
            .put("devices_used", a.devices.size).put("device_limit", a.deviceLimit())
            .put("reason", when (access) {
                "NONE" -> "Start your free trial or buy a package to connect."
                "TRIAL_EXPIRED" -> "Your free trial has ended."
                "EXPIRED" -> "Your package has ended."
                else -> JSONObject.NULL
            })
    }

    private fun succeed(a: Account, p: Payment) {
        p.status = "succeeded"
        val from = a.expiresAt?.takeIf { a.active() && !a.isTrial } ?: Instant.now()
        a.expiresAt = from.plus(Duration.ofDays(p.plan.days)); a.plan = p.plan; a.isTrial = false
    }

    private fun register(a: Account, b: JSONObject): JSONObject {
        val key = b.getString("public_key"); val installId = b.optString("install_id").ifEmpty { null }
        val known = a.devices.firstOrNull { it.publicKey == key || (installId != null && it.installId == installId) }
        if (known != null) {
            val reassociated = known.publicKey != key
            known.publicKey = key; known.name = b.optString("name", known.name); known.lastUsed = Instant.now()
            return JSONObject().put("device_id", known.id).put("address", known.address).put("reassociated", reassociated)
        }
        if (a.devices.size >= a.deviceLimit()) throw Fail(403, "DEVICE_LIMIT_REACHED", "Your package allows ${a.deviceLimit()} devices.",
            JSONObject().put("device_limit", a.deviceLimit()).put("devices_used", a.devices.size)
                .put("devices", JSONArray(a.devices.map(::device))))
        val d = newDevice(a, b.optString("name"), b.optString("platform"), key, installId)
        return JSONObject().put("device_id", d.id).put("address", d.address).put("reassociated", false)
    }

    private fun connect(a: Account, b: JSONObject): JSONObject {
        if (!a.active()) throw Fail(403, "SUBSCRIPTION_EXPIRED", "Your free trial or package has ended.")
        val d = a.devices.firstOrNull { it.id == b.optString("device_id") } ?: throw Fail(404, "DEVICE_NOT_FOUND", "Device not found.")
        val l = locations.firstOrNull { it.id == b.optString("location_id") } ?: throw Fail(404, "LOCATION_NOT_FOUND", "No such location.")
        if (l.status != "available" || !l.online) throw Fail(503, "SERVER_UNAVAILABLE", "${l.city} is unavailable right now.")
        connections.filter { it.device == d && it.open }.forEach { it.open = false; it.status = "replaced" }
        val c = Connection(UUID.randomUUID().toString(), a, d, l).also { connections += it }
        d.lastUsed = Instant.now()
        return JSONObject().put("connection_id", c.id)
            .put("interface", JSONObject().put("address", d.address).put("mtu", 1280).put("dns", JSONArray(listOf("127.0.0.1"))))
            .put("peer", JSONObject().put("public_key", l.keys.publicKey.toBase64()).put("endpoint", "127.0.0.1:51820")
                .put("allowed_ips", JSONArray(listOf("0.0.0.0/0", "::/0"))).put("persistent_keepalive", 25))
            .put("timeout_seconds", 5)
    }

    private fun conn(a: Account, b: JSONObject) = connections.firstOrNull { it.id == b.optString("connection_id") && it.account == a }
        ?.also { if (!it.open) throw Fail(410, "CONNECTION_CLOSED", "This connection was closed.") }
        ?: throw Fail(404, "CONNECTION_NOT_FOUND", "Connection not found.")
}
