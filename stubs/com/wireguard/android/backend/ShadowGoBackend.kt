/*
 * Stand-in for the WireGuard tunnel device: a Robolectric shadow of the tunnel library's GoBackend,
 * whose native wg-go library and VPN device can't be had here. It keeps each tunnel's state and
 * config, calls the tunnel's onStateChange as GoBackend does, and reports a handshake with each
 * configured peer at bring-up. Only a test's own call withholds that handshake or drops a tunnel.
 * It sits in GoBackend's package because Statistics() and Statistics.add are package-private.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    /**
     * Empty here, unlike GoBackend, whose constructor loads the native wg-go library.
     */
    @Implementation
    fun __constructor__(context: Context) = Unit

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val old = getState(tunnel)
        val new = if (state == Tunnel.State.TOGGLE) (if (old == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP) else state
        if (new == Tunnel.State.UP) {
            configs[tunnel] = config ?: throw NullPointerException("Trying to bring up a tunnel with no config")
            // Wall-clock time: System.currentTimeMillis() is Robolectric's clock in this instrumented package.
            handshakes[tunnel] = if (withholdHandshake) 0L else Instant.now().toEpochMilli()
        } else configs.remove(tunnel)
        states[tunnel] = new
        if (new != old) tunnel.onStateChange(new)
        return new
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State = states[tunnel] ?: Tunnel.State.DOWN

    /**
     * Received and sent byte counts are always zero here, unlike GoBackend, which reads the
     * tunnel's real counters.
     */
    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics = Statistics().also { s ->
        configs[tunnel]?.peers?.forEach { s.add(it.publicKey, 0, 0, handshakes[tunnel] ?: 0L) }
    }

    companion object {
        private val states = ConcurrentHashMap<Tunnel, Tunnel.State>()
        private val configs = ConcurrentHashMap<Tunnel, Config>()
        private val handshakes = ConcurrentHashMap<Tunnel, Long>()
        /** A test's own call: the peer never answers, so no handshake is reported. */
        @JvmStatic var withholdHandshake = false

        /** A test's own call: every tunnel that is up goes down by itself. */
        @JvmStatic fun dropAll() = states.filterValues { it == Tunnel.State.UP }.keys.forEach {
            states[it] = Tunnel.State.DOWN; configs.remove(it); it.onStateChange(Tunnel.State.DOWN)
        }

        @JvmStatic fun reset() { states.clear(); configs.clear(); handshakes.clear(); withholdHandshake = false }
    }
}
