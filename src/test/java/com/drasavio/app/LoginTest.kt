/*
 * Login screen tests. A correct email and password give user 1 a server token, and the device's
 * push token is then stored on that user. A wrong password leaves the error message on screen.
 */
package com.drasavio.app

import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginTest : AppTest() {
    @Test fun loginWithEmailAndPasswordOpensTheChatList() {
        agreed()
        launch()
        loginAs("anna@tevi.test", "anna-pass")
        assertTrue(backend.tokens.containsValue(1L))
        until { backend.user(1).pushToken == FirebaseMessaging.getInstance().token.result }
    }

    @Test fun wrongPasswordShowsTheError() {
        agreed()
        launch()
        waitForText("Войти")
        text("Email").performTextInput("anna@tevi.test")
        text("Пароль").performTextInput("wrong")
        text("Войти").performClick()
        waitForText("Неверный email или пароль")
    }
}
