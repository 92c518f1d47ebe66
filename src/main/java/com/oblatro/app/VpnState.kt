/*
 * Lists VPN connection and account states as a sealed hierarchy, so an exhaustive when covers each
 * one; only Connecting and Connected carry a Location.
 */
package com.oblatro.app

sealed class VpnState {
    data object SignedOut : VpnState()
    data object Disconnected : VpnState()
    data class Connecting(val loc: Location) : VpnState()
    /**
     * Equality includes sinceMillis, so Connected states at one location but different times
     * compare unequal.
     */
    data class Connected(val loc: Location, val sinceMillis: Long) : VpnState()
    data object Disconnecting : VpnState()

    /** Subscription expired. */
    data object SubscriptionExpired : VpnState()

    /** No server available. */
    data object ServerUnavailable : VpnState()

    /**
     * Device cap reached.
     */
    data class DeviceLimit(
        val limit: Int,
        val used: Int,
        val devices: List<DeviceInfo>
    ) : VpnState()

    data class Failed(val message: String) : VpnState()
}
