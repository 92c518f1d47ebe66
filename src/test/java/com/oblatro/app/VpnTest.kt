/*
 * Runs the connection flow through the home page, deep links and vpn.api, then checks the screen,
 * vpn.state and Backend's records. Backend starts each connection as pending, and only the app's
 * heartbeat and disconnect calls, or a later connect replacing it, change that status.
 */
package com.oblatro.app

import android.app.Activity
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.oblatro.stubs.Backend
import com.wireguard.android.backend.ShadowGoBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VpnTest : AppTest() {
    private fun connectedCity() = (vpn.state.value as VpnState.Connected).loc.city

    @Test fun signInChecksCredentials() {
        type("Email", Backend.DEMO_EMAIL)
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        type("Password", "wrong-password")
        // Backend rejects the wrong password as invalid_credentials, which the page shows as the
        // sentence below.
        tap("Sign in")
        waitFor("Email or password is incorrect.")
        type("Password", Backend.DEMO_PASSWORD)
        rule.onNodeWithText("Sign in").assertIsEnabled().performClick()
        waitFor("VPN DISCONNECTED")
        assertEquals(Backend.DEMO_EMAIL, vpn.store.email)
    }

    @Test fun connectAndDisconnect() {
        signIn()
        vpn.api.startTrial()
        tap("CONNECT")
        rule.runOnUiThread {
            // Robolectric records the consent activity the app asked for; feeding RESULT_OK back
            // plays the user accepting it.
            val consent = shadowOf(rule.activity).nextStartedActivityForResult.intent
            shadowOf(rule.activity).receiveResult(consent, Activity.RESULT_OK, null)
        }
        waitFor("VPN CONNECTED")
        assertEquals(TunnelWatchService::class.java.name,
            shadowOf(rule.activity.application).nextStartedService.component!!.className)
        val conn = Backend.connections.single()
        // Backend only leaves pending when the app sends a heartbeat, so connected here came from
        // the app.
        assertEquals("connected", conn.status)
        tap("DISCONNECT"); waitFor("VPN DISCONNECTED")
        assertFalse(conn.open)
        assertEquals("disconnected", conn.status)
    }

    @Test fun refusesWithoutPackageAndPastDeviceLimit() {
        readyToConnect(trial = false)
        // Without a trial the account has no expiry, so Backend counts it inactive and refuses.
        tap("CONNECT"); waitFor("SUBSCRIPTION EXPIRED")
        vpn.api.startTrial()
        Backend.addDevice(Backend.DEMO_EMAIL, "Old phone")
        tap("CONNECT"); waitFor("DEVICE LIMIT REACHED")
        assertEquals("Old phone", (vpn.state.value as VpnState.DeviceLimit).devices.single().name)
    }

    @Test fun failsOverThenServerUnavailable() {
        readyToConnect()
        // Backend still lists Johannesburg as available but answers 503 for it; the app is
        // expected to fail over to London.
        Backend.location("Johannesburg").online = false
        tap("CONNECT"); waitFor("VPN CONNECTED")
        assertEquals("London", connectedCity())
        tap("DISCONNECT"); waitFor("VPN DISCONNECTED")
        Backend.locations.forEach { it.online = false }
        tap("CONNECT"); waitFor("SERVER UNAVAILABLE")
    }

    @Test fun noHandshakeFails() {
        readyToConnect()
        ShadowGoBackend.withholdHandshake = true
        tap("CONNECT"); waitFor("VPN CONNECTION FAILED")
        // The error status is the one the app reported in its heartbeat.
        assertEquals("error", Backend.connections.single().status)
    }

    @Test fun disconnectWhileConnectingStaysDisconnected() {
        readyToConnect()
        ShadowGoBackend.withholdHandshake = true
        tap("CONNECT"); waitFor("VPN CONNECTING")
        link("oblatro://disconnect"); waitFor("Disconnect VPN?")
        rule.onNode(hasText("Disconnect") and hasAnyAncestor(isDialog())).performClick()
        waitFor("VPN DISCONNECTED")
        // The cancelled connect's 5 s handshake wait must not end it in a failure later.
        assertThrows(ComposeTimeoutException::class.java) { waitFor("VPN CONNECTION FAILED", 7_000) }
    }

    @Test fun tunnelDropShowsDisconnected() {
        readyToConnect()
        tap("CONNECT"); waitFor("VPN CONNECTED")
        ShadowGoBackend.dropAll()
        waitFor("VPN DISCONNECTED")
        // Backend's record changes only after the app reports the drop, which may come later than
        // the screen.
        rule.waitUntil(5_000) { Backend.connections.single().status == "disconnected" }
    }

    @Test fun pickingALocationStoresItAndReturnsHome() {
        signIn()
        tap("Locations"); waitFor("London")
        tap("London"); waitFor("VPN DISCONNECTED")
        val london = Backend.location("London").id
        assertEquals(london, vpn.store.preferredLocationId)
        // Saving to Backend is polled, as it may finish after the page has already returned home.
        rule.waitUntil(5_000) { Backend.account().preferredLocation == london }
    }

    @Test fun autoConnectOnResume() {
        readyToConnect()
        tap("Locations"); waitFor("London"); tap("London"); waitFor("VPN DISCONNECTED")
        // onNode needs a single match, so the auto-connect switch must be the only toggleable node
        // on this page.
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(5_000) { Backend.account().autoConnect }
        // Dropping to STARTED and back to RESUMED runs the activity's resume again, which should
        // connect to the stored London choice.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("VPN CONNECTED")
        assertEquals("London", connectedCity())
    }

    @Test fun linksConnectAndDisconnect() {
        readyToConnect()
        // Backend derives each location id from its city name, so the id is the same across
        // resets.
        link("oblatro://connect?location_id=${Backend.location("London").id}")
        waitFor("VPN CONNECTED")
        assertEquals("London", connectedCity())
        link("oblatro://disconnect")
        waitFor("Disconnect VPN?")
        rule.onNode(hasText("Disconnect") and hasAnyAncestor(isDialog())).performClick()
        waitFor("VPN DISCONNECTED")
    }

    @Test fun apiRefreshesAnExpiredTokenOnce() {
        vpn.api.signIn(Backend.DEMO_EMAIL, Backend.DEMO_PASSWORD)
        val first = vpn.store.accessToken
        Backend.expireAccessTokens()
        // This succeeds only if the client refreshes the expired token and retries; Backend
        // removes each refresh token once used.
        assertEquals(Backend.DEMO_EMAIL, vpn.api.account().getString("email"))
        assertTrue(first != vpn.store.accessToken)
        Backend.expireAccessTokens(); Backend.revokeRefreshTokens()
        // With no refresh token left to trade, the 401 is expected to reach the caller as an
        // ApiException.
        assertEquals(401, assertThrows(ApiException::class.java) { vpn.api.account() }.http)
    }
}
