package com.oblatro.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnSignInWithoutSession() {
        assertTrue(rule.activity.application is XyzApp)
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        rule.onNodeWithText("Create account").assertExists()
    }
}
