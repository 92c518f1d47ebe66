/*
 * Checks a fresh launch without a session: the application is XyzApp and the sign-in page shows,
 * its button disabled.
 */
package com.oblatro.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test fun startsOnSignInWithoutSession() {
        assertTrue(rule.activity.application is XyzApp)
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        rule.onNodeWithText("Create account").assertExists()
    }
}
