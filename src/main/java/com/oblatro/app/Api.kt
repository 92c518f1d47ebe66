/*
 * Wraps every HTTP exchange the app makes with its auth service and its API, using one OkHttp
 * client with a 15 s connect timeout and a 20 s read timeout. Sign-in and token refresh post to
 * the auth endpoints through authCall. saveSession then stores both tokens in the SecureStore and
 * checks them by reading back. The other methods go through call, which adds the stored bearer
 * token, retries once after a refresh on 401, and turns error replies into ApiException. Every
 * request uses execute, so it blocks the calling thread.
 */
package com.oblatro.app

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * HTTPS client for the public API.
 * One-time token refresh on 401.
 */
class Api(private val store: SecureStore) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Content type for every JSON body sent, both to the auth service and to the API.
     */
    private val JSON = "application/json".toMediaType()

    /** Human-readable session-save result. */
    var lastSaveReport: String = "none"
        private set

    /**
     * saveSession throws unless both tokens were stored and read back, so the email is recorded
     * only after a working session exists.
     */
    fun signIn(email: String, password: String) {
        val body = JSONObject().put("email", email).put("password", password)
        val res = authCall("/auth/v1/token?grant_type=password", body)
        saveSession(res)
        store.email = email
    }

    /**
     * Returns false when no refresh token is stored or when the auth call or saving throws, so
     * call goes on to report the original 401.
     */
    private fun refresh(): Boolean {
        val rt = store.refreshToken ?: return false
        return try {
            val body = JSONObject().put("refresh_token", rt)
            saveSession(authCall("/auth/v1/token?grant_type=refresh_token", body))
            true
        } catch (_: Exception) { false }
    }

    /**
     * Empty or absent token fields count as missing. Example: a reply with only access_token gives
     * saved=no, and the method throws SESSION_NOT_SAVED with HTTP code 0. The report is written
     * before the check, so it also describes failures.
     */
    private fun saveSession(o: JSONObject) {
        val at = o.optString("access_token").takeIf { it.isNotEmpty() }
        val rt = o.optString("refresh_token").takeIf { it.isNotEmpty() }
        val saved = if (at != null && rt != null) store.saveSession(at, rt) else false
        val readBack = store.accessToken != null && store.accessToken == at
        lastSaveReport = "access token in reply=${yn(at != null)}, " +
            "refresh token in reply=${yn(rt != null)}, saved=${yn(saved)}, read back=${yn(readBack)}"
        if (!saved || !readBack) {
            throw ApiException("SESSION_NOT_SAVED", "Signed in, but this phone could not store the session.", 0)
        }
    }

    private fun yn(b: Boolean) = if (b) "yes" else "no"

    /**
     * Auth requests send only the publishable key header, never a bearer token. Any non-success
     * status becomes AUTH_FAILED. A success body that is not JSON throws from the JSONObject
     * constructor.
     */
    private fun authCall(path: String, body: JSONObject): JSONObject {
        val req = Request.Builder()
            .url("${BuildConfig.AUTH_BASE}$path")
            .header("apikey", BuildConfig.AUTH_PUBLISHABLE_KEY)
            .post(body.toString().toRequestBody(JSON))
            .build()
        http.newCall(req).execute().use { r ->
            val txt = r.body?.string() ?: ""
            if (!r.isSuccessful) {
                throw ApiException("AUTH_FAILED", "Email or password is incorrect.", r.code)
            }
            return JSONObject(txt)
        }
    }

    // ---------------- account & connect ----------------

    fun account(): JSONObject = call("GET", "/api/public/v1/account")

    /** Regions from the public locations endpoint (no auth needed). */
    fun locations(): JSONObject = call("GET", "/api/public/v1/locations", requireAuth = false)
    fun preferences(): JSONObject = call("GET", "/api/public/v1/preferences")
    /**
     * A null location is sent as JSON null rather than left out, because put with a plain null
     * removes the key.
     */
    fun savePreferences(auto: Boolean, loc: String?): JSONObject = call(
        "PUT", "/api/public/v1/preferences",
        JSONObject().put("auto_connect", auto).put("preferred_location_id", loc ?: JSONObject.NULL),
    )
    fun registerDevice(name: String, platform: String, publicKey: String, installId: String?): JSONObject {
        val body = JSONObject().put("name", name).put("platform", platform).put("public_key", publicKey)
        if (installId != null) body.put("install_id", installId)
        return call("POST", "/api/public/v1/devices", body)
    }
    fun devices(): JSONObject = call("GET", "/api/public/v1/devices")
    fun removeDevice(id: String): JSONObject = call("DELETE", "/api/public/v1/devices/$id")
    fun connect(deviceId: String, locationId: String): JSONObject = call(
        "POST", "/api/public/v1/connect",
        JSONObject().put("device_id", deviceId).put("location_id", locationId),
    )
    fun report(connectionId: String, status: String, error: String? = null): JSONObject {
        val b = JSONObject().put("connection_id", connectionId).put("status", status)
        // The error text is cut to its first 500 characters.
        if (error != null) b.put("error_message", error.take(500))
        return call("POST", "/api/public/vpn/heartbeat", b)
    }
    fun disconnect(connectionId: String): JSONObject = call(
        "POST", "/api/public/vpn/disconnect", JSONObject().put("connection_id", connectionId),
    )

    // ---------------- plans, payments, profile & support ----------------

    fun plans(): JSONObject = call("GET", "/api/public/v1/app/plans", requireAuth = false)
    fun subscription(): JSONObject = call("GET", "/api/public/v1/app/subscription")
    fun profile(): JSONObject = call("GET", "/api/public/v1/app/profile")
    fun saveProfile(name: String): JSONObject =
        call("PUT", "/api/public/v1/app/profile", JSONObject().put("full_name", name))
    fun startTrial(): JSONObject = call("POST", "/api/public/v1/app/trial", JSONObject())
    fun payments(): JSONObject = call("GET", "/api/public/v1/app/payments")
    fun checkout(planId: String): JSONObject =
        call("POST", "/api/public/v1/app/checkout", JSONObject().put("plan_id", planId))
    fun confirmPayments(): JSONObject = call("POST", "/api/public/v1/app/payments/confirm", JSONObject())
    fun closePayment(id: String, outcome: String): JSONObject = call(
        "POST", "/api/public/v1/app/payments/close",
        JSONObject().put("payment_id", id).put("outcome", outcome),
    )
    fun tickets(): JSONObject = call("GET", "/api/public/v1/app/tickets")
    fun sendTicket(subject: String, message: String): JSONObject = call(
        "POST", "/api/public/v1/app/tickets",
        JSONObject().put("subject", subject).put("message", message),
    )
    /** Change password via Supabase Auth (current password verified server-side). */
    fun changePassword(current: String, new: String) {
        // Uses the stored token directly, without the refresh-and-retry that call does on 401.
        val token = store.accessToken ?: throw ApiException("UNAUTHORIZED", "Please sign in.", 401)
        val body = JSONObject().put("password", new).put("current_password", current)
        val req = Request.Builder()
            .url("${BuildConfig.AUTH_BASE}/auth/v1/user")
            .header("apikey", BuildConfig.AUTH_PUBLISHABLE_KEY)
            .header("Authorization", "Bearer $token")
            .put(body.toString().toRequestBody(JSON)).build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) {
                val err = runCatching { JSONObject(r.body?.string() ?: "") }.getOrDefault(JSONObject())
                // Uses msg, then message, then a fixed text. Any message containing "current", in
                // any case, is replaced with the wrong-password text.
                val msg = err.optString("msg").ifEmpty { err.optString("message") }.ifEmpty { "Could not change the password." }
                throw ApiException("PASSWORD_FAILED", if (msg.contains("current", true)) "Current password is incorrect." else msg, r.code)
            }
        }
    }

    /**
     * requireAuth=false lets public endpoints run without a token, but a stored token is still
     * sent.
     */
    private fun call(
        method: String, path: String, body: JSONObject? = null,
        retried: Boolean = false, requireAuth: Boolean = true,
    ): JSONObject {
        val token = store.accessToken
        if (token == null && requireAuth) throw ApiException("UNAUTHORIZED", "Please sign in.", 401)
        val reqBody = body?.toString()?.toRequestBody(JSON)
        val b = Request.Builder().url("${BuildConfig.API_BASE}$path").method(method, reqBody)
        if (token != null) b.header("Authorization", "Bearer $token")
        val req = b.build()
        http.newCall(req).execute().use { r ->
            val txt = r.body?.string() ?: ""
            // After a successful refresh the call repeats with retried=true and reads the new
            // token from the store. A second 401 falls through to the error below, and public
            // calls never refresh.
            if (r.code == 401 && !retried && requireAuth) {
                if (refresh()) return call(method, path, body, retried = true, requireAuth = requireAuth)
            }
            // A non-JSON body becomes an empty object, so a success returns {} and an error uses
            // the HTTP_<status> fallback.
            val o = runCatching { JSONObject(txt) }.getOrDefault(JSONObject())
            if (!r.isSuccessful) {
                val e = o.optJSONObject("error")
                // The fallbacks apply only when there is no error object. If the object exists but
                // lacks code or message, optString gives empty strings.
                throw ApiException(
                    e?.optString("code") ?: "HTTP_${r.code}",
                    e?.optString("message") ?: "Unable to connect to XYZ VPN.",
                    r.code, e,
                )
            }
            return o
        }
    }
}
