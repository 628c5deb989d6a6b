/*
 * Keeps the form's text, busy flag and last error in remembered Compose state, and runs Api.login
 * in a coroutine tied to this composition. The button only starts the request. The coroutine then
 * chooses between onSignedIn and the error text, and its finally block always re-enables the form.
 */
package com.lorverix.kadeai.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.lorverix.kadeai.net.Api

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** Sign-in: email and password go to Api.login, which keeps the session; [onSignedIn] follows a
 * success, and a failure shows its message. */
@Composable
fun LoginScreen(modifier: Modifier = Modifier, onSignedIn: () -> Unit) {
    // remember keeps these only across recompositions; they start empty again whenever the screen
    // leaves the composition and comes back.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // busy goes true on click and back to false in finally, and the button stays disabled in
    // between.
    var busy by remember { mutableStateOf(false) }
    // Text of the last failure, or null before any failure.
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the screen leaves the composition, which cancels a login still
    // in flight.
    val scope = rememberCoroutineScope()
    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Kade-AI", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        // An empty field is never sent, and one request at a time.
        Button(
            onClick = {
                busy = true
                scope.launch {
                    // onSignedIn runs only after Api.login returns without throwing.
                    try {
                        Api.login(email, password)
                        onSignedIn()
                    } catch (e: CancellationException) {
                        // Rethrown so that leaving the screen mid-request is not shown as a
                        // sign-in error and the coroutine ends as cancelled.
                        throw e
                    } catch (e: Exception) {
                        // Any other failure shows its message, with fixed text when the exception
                        // carries none.
                        error = e.message ?: "Couldn't sign in. Try again."
                    } finally {
                        // Runs on success, failure and cancellation alike.
                        busy = false
                    }
                }
            },
            enabled = !busy && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) {
            Text("Sign in")
        }
        // Shown only once a failure has set error; the polite live region lets screen readers
        // announce it without interrupting.
        error?.let {
            Text(
                it,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
