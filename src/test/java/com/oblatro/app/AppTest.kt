package com.oblatro.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.oblatro.stubs.Backend
import com.wireguard.android.backend.ShadowGoBackend
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** The app as Android starts it (XyzApp, then MainActivity), against the stand-ins in stubs/. */
@OptIn(ExperimentalTestApi::class)
// A tall screen, so that each page shows whole and is tapped without scrolling.
@Config(qualifiers = "w411dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Effects run on a standard test dispatcher: the unconfined default would recompose on the
    // controller's IO threads when its StateFlows change.
    @get:Rule val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    val vpn get() = rule.activity.vpn

    companion object {
        /**
         * Runs before the rule creates the app, since start() sets the system properties
         * BuildConfig reads.
         */
        @JvmStatic @BeforeClass fun backend() = Backend.start()
    }

    /**
     * Each test starts from the seeded backend and a fresh tunnel shadow.
     */
    @After fun reset() { Backend.reset(); ShadowGoBackend.reset() }

    /**
     * Substring match, so the text may be part of a longer label; throws ComposeTimeoutException
     * after ms.
     */
    fun waitFor(text: String, ms: Long = 15_000) = rule.waitUntil(ms) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Fails unless exactly one node carries this exact text.
     */
    fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Finds the field by its label and replaces whatever it held.
     */
    fun type(field: String, text: String) = rule.onNodeWithText(field).run { performTextClearance(); performTextInput(text) }

    /** A link that Android hands to the running activity. */
    fun link(uri: String) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }

    fun signIn() {
        type("Email", Backend.DEMO_EMAIL)
        type("Password", Backend.DEMO_PASSWORD)
        // Home shows VPN DISCONNECTED once sign-in has finished.
        tap("Sign in"); waitFor("VPN DISCONNECTED")
    }

    /** Signed in, a trial started unless told not to, and VPN consent given earlier. */
    fun readyToConnect(trial: Boolean = true) {
        signIn()
        // Starts the trial through the app's own client, without the Plan screen.
        if (trial) vpn.api.startTrial()
        // A null prepare result means consent was already given, so no consent screen opens.
        ShadowVpnService.setPrepareResult(null)
    }
}
