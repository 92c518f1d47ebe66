package com.oblatro.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.oblatro.stubs.Backend
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {
    private fun tapInDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Polls up to 5 s until no node shows exactly this text; unlike waitFor, a longer text that
     * merely contains it does not count.
     */
    private fun gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun homeRemovesADeviceAtTheLimit() {
        readyToConnect()
        // Backend gives a trial one device, so this extra phone fills the limit before this phone
        // connects.
        Backend.addDevice(Backend.DEMO_EMAIL, "Old phone")
        tap("CONNECT"); waitFor("DEVICE LIMIT REACHED")
        tap("Remove"); tap("Confirm")
        rule.waitUntil(5_000) { Backend.account().devices.isEmpty() }
        tap("Try connecting again"); waitFor("VPN CONNECTED")
    }

    @Test fun subscriptionShowsStatusAndStartsTheTrialOnce() {
        signIn()
        tap("Plan"); waitFor("No package")
        tap("Start free trial"); waitFor("Free trial active")
        // An expiry a minute in the past makes Backend report TRIAL_EXPIRED, while trialUsed stays
        // set, so the second start is refused with 409.
        Backend.account().expiresAt = Instant.now().minusSeconds(60)
        tap("Check again"); waitFor("Free trial ended")
        tap("Start free trial"); waitFor("You have already used your free trial.")
    }

    @Test fun checkoutOpensTheReturnedUrlAndKeepsThePaymentId() {
        signIn()
        tap("Plan"); tap("Buy a package"); waitFor("Monthly")
        // Matching is exact by default, so Buy a package is not among these; index 0 is the first
        // Buy button shown.
        rule.onAllNodesWithText("Buy")[0].performClick()
        rule.waitUntil(5_000) { rule.activity.pendingPaymentId != null }
        val payment = Backend.account().payments.single()
        assertEquals(payment.id, rule.activity.pendingPaymentId)
        // Backend builds checkout_url from its own base URL, /pay/ and the payment id, so this
        // proves the activity opened the returned URL unchanged.
        assertEquals("${Backend.url}/pay/${payment.id}", shadowOf(rule.activity).nextStartedActivity.dataString)
    }

    @Test fun paymentReturnConfirmsAPaidCheckoutAndClosesACancelledOne() {
        signIn()
        val paid = vpn.api.checkout("monthly").getString("payment_id")
        // Backend's confirm step activates only payments already marked paid, so this must come
        // before the success link.
        Backend.markPaid(paid)
        link("oblatro://payment?result=success&p=$paid")
        waitFor("Payment confirmed by Yoco. Your package is active.")
        assertTrue(Backend.account().active())
        val cancelled = vpn.api.checkout("yearly").getString("payment_id")
        // Backend's close step turns an unpaid pending payment into cancelled unless failed is
        // given as the outcome.
        link("oblatro://payment?result=cancel&p=$cancelled")
        waitFor("Checkout cancelled. You were not charged.")
        assertEquals("cancelled", Backend.account().payments.last().status)
    }

    @Test fun paymentsListAmountsAsRands() {
        signIn()
        vpn.api.checkout("monthly"); vpn.api.checkout("yearly")
        tap("More"); tap("Payments")
        // Backend's prices are 9950 and 109900 cents, expected as R99.50 and R1 099 with a space
        // between thousands.
        waitFor("R99.50"); waitFor("R1 099")
    }

    @Test fun devicesRemoveOneAfterConfirming() {
        signIn()
        Backend.addDevice(Backend.DEMO_EMAIL, "Old phone")
        tap("More"); tap("Devices"); waitFor("Old phone")
        tap("Remove"); tapInDialog("Remove")
        gone("Old phone")
        assertTrue(Backend.account().devices.isEmpty())
    }

    @Test fun settingsSaveNameChangePasswordAndSignOutInTwoSteps() {
        signIn()
        tap("Settings"); waitFor("Demo User")
        type("Your name", "Thandi Nkosi"); tap("SAVE NAME"); waitFor("Name saved.")
        assertEquals("Thandi Nkosi", Backend.account().name)
        type("New password", "new-pass-456"); type("Confirm new password", "new-pass-456")
        // Both new fields match but nothing was typed as the current password, so the button stays
        // disabled; the mismatched confirm below disables it too.
        rule.onNodeWithText("CHANGE PASSWORD").assertIsNotEnabled()
        type("Current password", "wrong-pass")
        type("Confirm new password", "new-pass-45")
        rule.onNodeWithText("CHANGE PASSWORD").assertIsNotEnabled()
        type("Confirm new password", "new-pass-456")
        rule.onNodeWithText("CHANGE PASSWORD").assertIsEnabled()
        tap("CHANGE PASSWORD"); waitFor("Current password is incorrect.")
        type("Current password", Backend.DEMO_PASSWORD)
        tap("CHANGE PASSWORD"); waitFor("Password changed.")
        assertEquals("new-pass-456", Backend.account().password)
        tap("SIGN OUT"); waitFor("Sign out? This phone's VPN will disconnect.")
        // The first SIGN OUT only asks; the second, under the question, signs out and returns to
        // the start page.
        tap("SIGN OUT"); waitFor("Create account")
    }

    @Test fun helpOpensOneAnswerAtATime() {
        signIn()
        tap("More"); tap("Help")
        tap("SERVER UNAVAILABLE"); waitFor("That location is temporarily offline.")
        tap("DEVICE LIMIT REACHED"); waitFor("Open Devices and remove one")
        // Opening the second answer must close the first, whose full text then disappears.
        gone("That location is temporarily offline. Choose another location under Locations.")
    }

    @Test fun contactSendsATicket() {
        signIn()
        tap("More"); tap("Help"); tap("Contact us")
        type("Subject", "Slow in London")
        rule.onNodeWithText("Send").assertIsNotEnabled()
        type("Message", "Speeds drop at night.")
        tap("Send"); waitFor("Message sent.")
        assertEquals("Slow in London", Backend.account().tickets.single().getString("subject"))
        waitFor("Slow in London")
    }

    @Test fun moreOpensTermsAndAsksBeforeSigningOut() {
        signIn()
        tap("More"); tap("Terms of service")
        assertEquals("https://vpn-portal.example/terms", shadowOf(rule.activity).nextStartedActivity.dataString)
        tap("Sign out"); waitFor("Sign out of this device?")
        tapInDialog("Sign out"); waitFor("Create account")
    }

    @Test fun backFromATabReturnsHome() {
        signIn()
        tap("More"); waitFor("Terms of service")
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("VPN DISCONNECTED")
    }
}
