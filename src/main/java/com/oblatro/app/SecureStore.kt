package com.oblatro.app

import android.content.Context
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.util.UUID

/** The app's session and preferences, kept in SharedPreferences. */
class SecureStore(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("oblatro", Context.MODE_PRIVATE)

    /**
     * Null when the key was never written or has been removed.
     */
    private fun str(key: String) = prefs.getString(key, null)
    /**
     * apply() writes to disk in the background; a null value removes the key.
     */
    private fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    /**
     * Read-only: both tokens are written together by saveSession and cleared by signOut.
     */
    val accessToken: String? get() = str("access_token")
    val refreshToken: String? get() = str("refresh_token")
    var email: String? get() = str("email"); set(v) = put("email", v)
    var deviceId: String? get() = str("device_id"); set(v) = put("device_id", v)
    var deviceAddress: String? get() = str("device_address"); set(v) = put("device_address", v)
    var lastConnectionId: String? get() = str("last_connection_id"); set(v) = put("last_connection_id", v)
    var preferredLocationId: String? get() = str("preferred_location_id"); set(v) = put("preferred_location_id", v)
    var autoConnect: Boolean
        get() = prefs.getBoolean("auto_connect", false)
        set(v) = prefs.edit().putBoolean("auto_connect", v).apply()

    /** True only when both tokens were written. */
    fun saveSession(access: String, refresh: String): Boolean =
        prefs.edit().putString("access_token", access).putString("refresh_token", refresh).commit()

    /**
     * Commits at once, so the tokens are gone when this returns; email, device and preferences
     * stay for the next sign-in.
     */
    fun signOut() {
        prefs.edit().remove("access_token").remove("refresh_token").remove("last_connection_id").commit()
    }

    /** The WireGuard key pair of this install, made once; only its private key is kept. */
    fun keyPair(): KeyPair = str("private_key")?.let { KeyPair(Key.fromBase64(it)) }
        ?: KeyPair().also { put("private_key", it.privateKey.toBase64()) }

    /** A random id for this install, made once. */
    fun installId(): String = str("install_id") ?: UUID.randomUUID().toString().also { put("install_id", it) }
}
