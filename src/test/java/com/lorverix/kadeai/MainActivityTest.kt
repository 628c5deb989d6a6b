package com.lorverix.kadeai

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startsOnTheSignInScreen() {
        rule.onNode(hasSetTextAction() and hasText("Email")).assertExists()
        rule.onNode(hasSetTextAction() and hasText("Password")).assertExists()
        rule.onNodeWithText("Sign in").assertExists()
    }
}
