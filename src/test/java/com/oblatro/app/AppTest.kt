package com.oblatro.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.oblatro.stubs.Backend
import com.wireguard.android.backend.ShadowGoBackend
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.RobolectricTestRunner

/** The app as Android starts it (XyzApp, then MainActivity), against the stand-ins in stubs/. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Effects run on a standard test dispatcher: the unconfined default would recompose on the
    // controller's IO threads when its StateFlows change.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    val vpn get() = rule.activity.vpn

    companion object {
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    @After fun reset() { Backend.reset(); ShadowGoBackend.reset() }

    fun waitFor(text: String, ms: Long = 15_000) = rule.waitUntil(ms) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun tap(text: String) = rule.onNodeWithText(text).performClick()

    fun signIn(email: String = Backend.DEMO_EMAIL, password: String = Backend.DEMO_PASSWORD) {
        rule.onNodeWithText("Email").performTextInput(email)
        rule.onNodeWithText("Password").performTextInput(password)
        tap("Sign in")
    }

    /** Signed in, a trial started unless told not to, and VPN consent given earlier. */
    fun readyToConnect(trial: Boolean = true) {
        signIn(); waitFor("VPN DISCONNECTED")
        if (trial) vpn.api.startTrial()
        ShadowVpnService.setPrepareResult(null)
    }
}
