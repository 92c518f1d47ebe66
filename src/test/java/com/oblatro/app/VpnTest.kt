package com.oblatro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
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

    private fun link(uri: String) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    @Test fun signIn() {
        rule.onNodeWithText("Email").performTextInput(Backend.DEMO_EMAIL)
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        rule.onNodeWithText("Password").performTextInput("wrong-password")
        tap("Sign in")
        waitFor("Email or password is incorrect.")
        rule.onNodeWithText("Password").performTextClearance()
        rule.onNodeWithText("Password").performTextInput(Backend.DEMO_PASSWORD)
        rule.onNodeWithText("Sign in").assertIsEnabled().performClick()
        waitFor("VPN DISCONNECTED")
        assertEquals(Backend.DEMO_EMAIL, vpn.store.email)
    }

    @Test fun connectAndDisconnect() {
        signIn(); waitFor("VPN DISCONNECTED")
        vpn.api.startTrial()
        tap("Connect")
        rule.runOnUiThread {
            val consent = shadowOf(rule.activity).nextStartedActivityForResult.intent
            shadowOf(rule.activity).receiveResult(consent, Activity.RESULT_OK, null)
        }
        waitFor("VPN CONNECTED")
        assertEquals(TunnelWatchService::class.java.name,
            shadowOf(rule.activity.application).nextStartedService.component!!.className)
        val conn = Backend.connections.single()
        assertEquals("connected", conn.status)
        tap("Disconnect"); waitFor("VPN DISCONNECTED")
        assertFalse(conn.open)
        assertEquals("disconnected", conn.status)
    }

    @Test fun refusesWithoutPackageAndPastDeviceLimit() {
        readyToConnect(trial = false)
        tap("Connect"); waitFor("SUBSCRIPTION EXPIRED")
        vpn.api.startTrial()
        Backend.addDevice(Backend.DEMO_EMAIL, "Old phone")
        tap("Connect"); waitFor("DEVICE LIMIT REACHED")
        assertEquals("Old phone", (vpn.state.value as VpnState.DeviceLimit).devices.single().name)
    }

    @Test fun failsOverThenServerUnavailable() {
        readyToConnect()
        Backend.location("Johannesburg").online = false
        tap("Connect"); waitFor("VPN CONNECTED")
        assertEquals("London", connectedCity())
        tap("Disconnect"); waitFor("VPN DISCONNECTED")
        Backend.locations.forEach { it.online = false }
        tap("Connect"); waitFor("SERVER UNAVAILABLE")
    }

    @Test fun noHandshakeFails() {
        readyToConnect()
        ShadowGoBackend.withholdHandshake = true
        tap("Connect"); waitFor("VPN CONNECTION FAILED")
        assertEquals("error", Backend.connections.single().status)
    }

    @Test fun tunnelDropShowsDisconnected() {
        readyToConnect()
        tap("Connect"); waitFor("VPN CONNECTED")
        ShadowGoBackend.dropAll()
        waitFor("VPN DISCONNECTED")
        rule.waitUntil(5_000) { Backend.connections.single().status == "disconnected" }
    }

    @Test fun pickingALocationStoresItAndReturnsHome() {
        signIn(); waitFor("VPN DISCONNECTED")
        tap("Locations"); waitFor("London")
        tap("London"); waitFor("VPN DISCONNECTED")
        val london = Backend.location("London").id
        assertEquals(london, vpn.store.preferredLocationId)
        rule.waitUntil(5_000) { Backend.account().preferredLocation == london }
    }

    @Test fun autoConnectOnResume() {
        readyToConnect()
        tap("Locations"); waitFor("London"); tap("London"); waitFor("VPN DISCONNECTED")
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil(5_000) { Backend.account().autoConnect }
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("VPN CONNECTED")
        assertEquals("London", connectedCity())
    }

    @Test fun linksConnectAndDisconnect() {
        readyToConnect()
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
        assertEquals(Backend.DEMO_EMAIL, vpn.api.account().getString("email"))
        assertTrue(first != vpn.store.accessToken)
        Backend.expireAccessTokens(); Backend.revokeRefreshTokens()
        assertEquals(401, assertThrows(ApiException::class.java) { vpn.api.account() }.http)
    }
}
