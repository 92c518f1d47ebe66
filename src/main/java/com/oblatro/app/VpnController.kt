/*
 * Drives one WireGuard tunnel through GoBackend, from sign-in to teardown, and publishes the
 * connection state, the location list and a rolling log as StateFlows. A connect runs in a fixed
 * order: a subscription check, device registration with the stored key pair, a connect call that
 * fails over across available locations, local tunnel bring-up, a handshake poll, and a
 * "connected" report sent through the tunnel. After success, a watch coroutine checks the tunnel
 * every minute, sends heartbeats and may reconnect. connectInFlight keeps manual and automatic
 * connects single-flight, and connectJob and watchJob let disconnect cancel and await them.
 * userStopped tells the tunnel callback and the watch loop not to treat a user's stop as a drop.
 */
package com.oblatro.app

import android.content.Context
import android.content.Intent
import android.os.Build
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetEndpoint
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.time.LocalTime
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Orchestrates one WireGuard tunnel: API calls, tunnel bring-up, handshake
 * verification, heartbeat, reporting and auto-reconnect. State is exposed as
 * StateFlows for the UI.
 */
class VpnController(private val ctx: Context) {
    val store = SecureStore(ctx)
    val api = Api(store)

    /**
     * Created on first tunnel use, from the application context rather than ctx itself.
     */
    private val backend: GoBackend by lazy { GoBackend(ctx.applicationContext) }
    /**
     * SupervisorJob means a failing child, such as a location refresh, doesn't cancel the scope or
     * its siblings, and IO suits the blocking API and backend calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var watchJob: Job? = null
    private var connectJob: Job? = null
    /**
     * Cleared at the start of every connectInternal and set by disconnect; onTunnelDown and the
     * watch loop read it to skip drop handling and auto-reconnect.
     */
    private var userStopped = false
    /**
     * Shared compareAndSet gate for connect and autoConnectIfEnabled; each clears it in a finally
     * block, so a failed or cancelled attempt releases it.
     */
    private val connectInFlight = AtomicBoolean(false)

    /**
     * The backend calls onStateChange for this tunnel, and only a DOWN transition is acted on; the
     * fixed name makes every setState call address the same interface.
     */
    private val tunnel = object : Tunnel {
        override fun getName() = "oblatro"
        override fun onStateChange(newState: Tunnel.State) {
            // Unexpected tunnel death while we believe we're connected → report it.
            if (newState == Tunnel.State.DOWN) {
                onTunnelDown()
            }
        }
    }

    /**
     * A saved access token starts the controller as Disconnected, and no token starts it as
     * SignedOut.
     */
    private val _state = MutableStateFlow<VpnState>(
        if (store.accessToken != null) VpnState.Disconnected else VpnState.SignedOut
    )
    val state = _state.asStateFlow()

    private val _locations = MutableStateFlow<List<Location>>(emptyList())
    val locations = _locations.asStateFlow()

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log = _log.asStateFlow()

    internal fun step(s: String) {
        // update applies the change atomically, so steps logged from parallel coroutines aren't
        // lost. Time is cut to whole seconds, and only the last 80 entries survive, so the 81st
        // entry drops the oldest.
        _log.update { (it + "${LocalTime.now().withNano(0)}  $s").takeLast(80) }
    }

    init {
        step("Startup: saved session found=${if (store.accessToken != null) "yes" else "no"}")
        // Launched on the scope, so the constructor returns without waiting for the network.
        refreshLocations()
    }

    fun signIn(email: String, pw: String, done: (String?) -> Unit) = scope.launch {
        // Any exception thrown by api.signIn becomes its message; a null err is taken as success.
        val err = runCatching { api.signIn(email, pw); step("Login OK") }.exceptionOrNull()?.message
        step("Session: ${api.lastSaveReport}")
        if (err == null) {
            _state.value = VpnState.Disconnected
            refreshLocations()
            syncPrefs()
        }
        // The callback is switched to the main thread so the caller can touch UI directly.
        withContext(Dispatchers.Main) { done(err) }
    }

    fun signOut() = scope.launch {
        // Teardown runs before the store is cleared because disconnectInternal needs
        // lastConnectionId to release the peer on the backend.
        disconnectInternal()
        store.signOut()
        _state.value = VpnState.SignedOut
    }

    fun refreshLocations() = scope.launch {
        runCatching {
            // A location is available only when status is exactly "available"; a JSON null load
            // becomes null, and a missing flag becomes an empty string via optString.
            val arr = api.locations().getJSONArray("locations")
            _locations.value = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Location(
                    o.getString("id"), o.getString("country"), o.getString("city"),
                    o.optString("flag"), o.optString("status") == "available",
                    if (o.isNull("load")) null else o.optInt("load"), o.optBoolean("premium")
                )
            }
            step("Locations: ${ _locations.value.count { it.available } } healthy")
        }.onFailure { step("Locations failed: ${it.message}") }
    }

    /**
     * Failures are swallowed by runCatching, so stale local preferences are kept; a missing
     * auto_connect reads as false.
     */
    private suspend fun syncPrefs() = runCatching {
        val p = api.preferences()
        store.autoConnect = p.optBoolean("auto_connect")
        store.preferredLocationId = if (p.isNull("preferred_location_id")) null else p.getString("preferred_location_id")
    }

    /**
     * A null array yields an empty list. last_used_at keeps its first 16 characters, date plus
     * hours and minutes, with the 'T' separator turned into a space.
     */
    private fun parseDevices(arr: JSONArray?) = (0 until (arr?.length() ?: 0)).map { i ->
        val o = arr!!.getJSONObject(i)
        DeviceInfo(o.getString("id"), o.optString("name"), o.optString("platform"),
            o.optString("last_used_at").take(16).replace('T', ' '))
    }

    /**
     * Null details give limit 0 and used 0. A missing devices_used falls back to the number of
     * parsed devices.
     */
    private fun limitState(d: JSONObject?): VpnState.DeviceLimit {
        val list = parseDevices(d?.optJSONArray("devices"))
        return VpnState.DeviceLimit(d?.optInt("device_limit", 0) ?: 0, d?.optInt("devices_used", list.size) ?: list.size, list)
    }

    /**
     * Failures are only logged; no state or device list is refreshed here.
     */
    fun removeDevice(id: String) = scope.launch {
        runCatching { api.removeDevice(id) }.onFailure { step("Could not remove device: ${it.message}") }
    }

    fun setAutoConnect(on: Boolean) = scope.launch {
        // Stored locally first, so the switch holds even when the server save fails, which is
        // ignored.
        store.autoConnect = on
        runCatching { api.savePreferences(on, store.preferredLocationId) }
    }
    fun autoConnectIfEnabled() = scope.launch {
        // Skips when signed out, disabled, or already connected or connecting.
        if (store.accessToken == null || !store.autoConnect) return@launch
        if (_state.value is VpnState.Connected || _state.value is VpnState.Connecting) return@launch
        // Auto-connect uses the same single-flight guard as a manual connect.
        if (!connectInFlight.compareAndSet(false, true)) {
            step("Connect already in progress — ignored")
            return@launch
        }
        // Recorded so disconnect can cancel and await this attempt.
        connectJob = coroutineContext[Job]
        try {
            syncPrefs()
            // join waits for a fresh location list before choosing. The preferred location wins if
            // it is available; otherwise the first available one is used, and if none is available
            // nothing happens.
            refreshLocations().join()
            (_locations.value.firstOrNull { it.id == store.preferredLocationId && it.available }
                ?: _locations.value.firstOrNull { it.available })?.let { connectInternal(it) }
        } finally {
            connectInFlight.set(false)
        }
    }

    fun connect(locationId: String) = scope.launch {
        // Single-flight: a second Connect while one is running must do nothing.
        if (_state.value is VpnState.Connected || !connectInFlight.compareAndSet(false, true)) {
            step("Connect already in progress — ignored")
            return@launch
        }
        connectJob = coroutineContext[Job]
        try {
            refreshLocations().join()
            val loc = _locations.value.firstOrNull { it.id == locationId }
            // An unknown id or an unavailable server ends here with ServerUnavailable; the finally
            // block still clears the gate.
            if (loc == null || !loc.available) {
                _state.value = VpnState.ServerUnavailable; return@launch
            }
            store.preferredLocationId = loc.id
            // The server-side save is a separate child, so the connect doesn't wait on it, and its
            // failure is only logged.
            scope.launch {
                try {
                    api.savePreferences(store.autoConnect, loc.id)
                    step("Last location saved: ${loc.city}")
                } catch (e: Exception) {
                    step("Could not save last location: ${e.message}")
                }
            }
            connectInternal(loc)
        } finally {
            connectInFlight.set(false)
        }
    }

    private suspend fun connectInternal(startLoc: Location) {
        // Reset so tunnel-down events and watch reconnects act again after an earlier user stop.
        userStopped = false
        _state.value = VpnState.Connecting(startLoc)
        try {
            // 1. subscription gate
            val account = api.account()
            val sub = account.getJSONObject("subscription")
            // Any status other than "active", including a missing one, counts as inactive.
            if (sub.optString("status") != "active") {
                _state.value = VpnState.SubscriptionExpired
                step("Subscription/trial not active"); return
            }
            step("Account OK, subscription active")

            // 2. identity
            val kp = store.keyPair()
            // One registration request; the install ID lets the backend
            // recognise a reinstalled device.
            val reg = api.registerDevice(
                (Build.MANUFACTURER + " " + Build.MODEL).take(80),
                platform(),
                kp.publicKey.toBase64(),
                store.installId()
            )
            if (reg.optBoolean("reassociated"))
                step("Same device recognised after reinstall — key updated, not counted again")
            // deviceId is later read with !! by the connect loop, so it must be set here first.
            store.deviceId = reg.getString("device_id"); store.deviceAddress = reg.getString("address")
            step("Device registered (public key only)")

            // 3. connect (failover across available locations)
            val candidates = listOf(startLoc) + _locations.value.filter { it.available && it.id != startLoc.id }
            // Example: starting at A with B and C available, if A and B answer SERVER_UNAVAILABLE,
            // then C is used and loc becomes C. Any other ApiException leaves the loop and goes to
            // the outer mapping.
            var conn: JSONObject? = null
            var loc = startLoc
            for (c in candidates) {
                try { conn = api.connect(store.deviceId!!, c.id); loc = c; break }
                catch (e: ApiException) {
                    if (e.code == "SERVER_UNAVAILABLE") { step("${c.city} unavailable, trying next"); continue }
                    throw e
                }
            }
            // Every candidate was unavailable.
            val connection = conn ?: run { _state.value = VpnState.ServerUnavailable; return }
            // Re-published so the UI shows the location that actually accepted the connection.
            _state.value = VpnState.Connecting(loc)
            // Persisted so error reports and disconnectInternal can reference this connection
            // later.
            val connId = connection.getString("connection_id"); store.lastConnectionId = connId
            step("Connection permission granted, config received")

            // 4. bring up the tunnel — local config only
            val config = buildConfig(connection, kp)
            backend.setState(tunnel, Tunnel.State.UP, config)
            step("Tunnel interface up, waiting for WireGuard handshake…")

            // 5. Success requires a WireGuard handshake and then a "connected"
            //    report that gets through the tunnel.
            val peerPublicKey = connection.getJSONObject("peer").getString("public_key")
            // Defaults to 20 seconds when the server sends no timeout.
            val timeout = connection.optInt("timeout_seconds", 20)
            val ok = waitForHandshake(peerPublicKey, timeout)
            if (ok) {
                step("Handshake verified, checking internet through the tunnel…")
                // Report "connected" through the tunnel, up to three attempts.
                var reportError: Exception? = null
                // ApiException is caught before Exception, so a backend answer is mapped by the
                // outer catch instead of being retried. Network-type failures are retried three
                // times with 2-second pauses; after the third, reportError stays non-null.
                for (attempt in 1..3) {
                    try { api.report(connId, "connected"); reportError = null; break }
                    catch (e: ApiException) { throw e }
                    catch (e: Exception) {
                        reportError = e
                        step("Report via tunnel failed (${e.javaClass.simpleName}: ${e.message}), retry $attempt/3")
                        delay(2_000)
                    }
                }
                if (reportError == null) {
                    _state.value = VpnState.Connected(loc, System.currentTimeMillis())
                    step("Handshake verified → CONNECTED reported")
                    startWatch(connId, peerPublicKey, loc)
                } else {
                    // The tunnel is taken down before the error report, so that report doesn't
                    // depend on the broken tunnel.
                    backend.setState(tunnel, Tunnel.State.DOWN, null)
                    runCatching { api.report(connId, "error", "Handshake OK but no internet through tunnel (DNS/NAT/MTU)") }
                    _state.value = VpnState.Failed("Unable to connect to XYZ VPN.")
                    step("Handshake OK but no traffic through tunnel — failed")
                }
            } else {
                backend.setState(tunnel, Tunnel.State.DOWN, null)
                runCatching { api.report(connId, "error", "No WireGuard handshake within timeout") }
                _state.value = VpnState.Failed("Unable to connect to XYZ VPN.")
                step("No handshake — failed")
            }
        } catch (e: ApiException) {
            // Wrapped because the tunnel may never have been brought up.
            runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            // DEVICE_LIMIT_REACHED turns the error details into a device list via limitState;
            // unknown codes become a generic failure.
            _state.value = when (e.code) {
                "UNAUTHORIZED" -> VpnState.SignedOut
                "SUBSCRIPTION_EXPIRED" -> VpnState.SubscriptionExpired
                "DEVICE_LIMIT_REACHED" -> limitState(e.details)
                "SERVER_UNAVAILABLE" -> VpnState.ServerUnavailable
                else -> VpnState.Failed("Unable to connect to XYZ VPN.")
            }
            step("Error ${e.code}: ${e.message}")
        } catch (e: CancellationException) {
            // A user's disconnect cancelled this attempt; it tears the tunnel down itself.
            throw e
        } catch (e: Exception) {
            runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            // The error is reported only when a connection id was stored.
            store.lastConnectionId?.let { runCatching { api.report(it, "error", e.message) } }
            _state.value = VpnState.Failed("Unable to connect to XYZ VPN.")
            step("Error: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * MTU defaults to 1280 and keepalive to 25 seconds. A missing dns or allowed_ips array throws,
     * which connectInternal's generic catch turns into Failed.
     */
    private fun buildConfig(conn: JSONObject, kp: KeyPair): Config {
        val iface = conn.getJSONObject("interface")
        val peer = conn.getJSONObject("peer")
        val ib = Interface.Builder().setKeyPair(kp)
            .addAddress(InetNetwork.parse(iface.getString("address")))
            .setMtu(iface.optInt("mtu", 1280))
        val dns = iface.getJSONArray("dns")
        for (i in 0 until dns.length()) ib.addDnsServer(InetAddress.getByName(dns.getString(i)))
        val pb = Peer.Builder().parsePublicKey(peer.getString("public_key"))
            .setEndpoint(InetEndpoint.parse(peer.getString("endpoint")))
            .setPersistentKeepalive(peer.optInt("persistent_keepalive", 25))
        val ips = peer.getJSONArray("allowed_ips")
        for (i in 0 until ips.length()) pb.addAllowedIp(InetNetwork.parse(ips.getString(i)))
        return Config.Builder().setInterface(ib.build()).addPeer(pb.build()).build()
    }

    /**
     * Any failure, or a peer missing from the statistics, yields 0. Later freshness checks always
     * treat 0 as stale.
     */
    private fun lastHandshake(peerPublicKey: String): Long = runCatching {
        backend.getStatistics(tunnel).peer(Key.fromBase64(peerPublicKey))?.latestHandshakeEpochMillis() ?: 0L
    }.getOrDefault(0L)

    /**
     * Polls every 500 ms, so a 20-second timeout allows about 40 checks. A handshake counts only
     * if it is stamped no earlier than one second before polling began.
     */
    private suspend fun waitForHandshake(peerPublicKey: String, timeoutSec: Int): Boolean {
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < timeoutSec * 1000L) {
            if (lastHandshake(peerPublicKey) >= start - 1000) return true
            delay(500)
        }
        return false
    }

    private fun startWatch(connId: String, peerPublicKey: String, loc: Location) {
        // Only one watch loop runs at a time.
        watchJob?.cancel()
        ctx.startForegroundService(Intent(ctx, TunnelWatchService::class.java))
        watchJob = scope.launch {
            while (isActive) {
                delay(60_000)
                val tunnelUp = backend.getState(tunnel) == Tunnel.State.UP
                val handshakeFresh =
                    System.currentTimeMillis() - lastHandshake(peerPublicKey) < 180_000L
                if (!tunnelUp || !handshakeFresh) {
                    step("Tunnel lost (up=$tunnelUp, handshakeFresh=$handshakeFresh)")
                    // Set before the tear-down, so onTunnelDown doesn't report this as a drop from Connected.
                    _state.value = VpnState.Failed("Unable to connect to XYZ VPN.")
                    runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
                    runCatching { api.report(connId, "error", "Tunnel lost") }
                    stopWatchService()
                    if (store.autoConnect && !userStopped) {
                        // The reconnect runs inside this watch coroutine, so a user's disconnect,
                        // which cancels watchJob, also cancels a pending reconnect.
                        step("Auto reconnect"); delay(3_000); connectInternal(loc)
                    }
                    return@launch
                }
                // Heartbeat. Only SUBSCRIPTION_EXPIRED / CONNECTION_CLOSED end the
                // session; any other report failure is ignored and the tunnel stays up.
                val hb = runCatching { api.report(connId, "connected") }.exceptionOrNull()
                // runCatching captures the failure instead of throwing, so only these two codes
                // can end the loop.
                if (hb is ApiException &&
                    (hb.code == "SUBSCRIPTION_EXPIRED" || hb.code == "CONNECTION_CLOSED")
                ) {
                    step("Backend ended access (${hb.code})")
                    disconnectInternal()
                    // Set after disconnectInternal so the final state replaces the Disconnecting
                    // value it writes.
                    _state.value = if (hb.code == "SUBSCRIPTION_EXPIRED")
                        VpnState.SubscriptionExpired else VpnState.Disconnected
                    return@launch
                }
            }
        }
    }

    // Tunnel went down while connected and not stopped by the user.
    private fun onTunnelDown() {
        // The watch loop sets Failed before its own teardown, and disconnect sets userStopped
        // first, so neither is reported here as a drop.
        if (_state.value is VpnState.Connected && !userStopped) {
            scope.launch {
                store.lastConnectionId?.let { runCatching { api.report(it, "disconnected") } }
                _state.value = VpnState.Disconnected
                stopWatchService()
            }
        }
    }

    // A connect still running, or a reconnect in the watch job, is cancelled and awaited first, so
    // it can't bring the tunnel up or set a state after the user's disconnect.
    fun disconnect() = scope.launch { connectJob?.cancelAndJoin(); watchJob?.cancelAndJoin(); userStopped = true; disconnectInternal(); _state.value = if (store.accessToken == null) VpnState.SignedOut else VpnState.Disconnected }

    private suspend fun disconnectInternal() {
        watchJob?.cancel()
        // SignedOut is kept during sign-out teardown instead of flashing Disconnecting.
        if (_state.value !is VpnState.SignedOut) _state.value = VpnState.Disconnecting
        runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
        // If the state query itself throws, the tunnel is assumed down.
        val down = runCatching { backend.getState(tunnel) == Tunnel.State.DOWN }.getOrDefault(true)
        step("Tunnel stopped: $down")
        store.lastConnectionId?.let { runCatching { api.disconnect(it); step("Disconnect reported, peer released") } }
        // Cleared whether or not the backend disconnect succeeded.
        store.lastConnectionId = null
        stopWatchService()
    }

    /**
     * Returns whether a running service was stopped; no caller reads it.
     */
    private fun stopWatchService(): Boolean =
        ctx.stopService(Intent(ctx, TunnelWatchService::class.java))

    private fun platform(): String {
        // TV devices are checked first. Otherwise the manufacturer string, compared ignoring case,
        // picks a separate label, and every other device reports "android".
        if (ctx.packageManager.hasSystemFeature("android.software.leanback")) return "android_tv"
        return if (Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true)) "huawei" else "android"
    }
}
