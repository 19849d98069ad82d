/*
 * Two composables guard the ledger screen: SecureWindow sets FLAG_SECURE on the hosting activity's
 * window for as long as it stays in composition, and AppLockOverlay covers the screen and runs the
 * system BiometricPrompt, calling onUnlock only on success. Both take the activity from
 * LocalContext, so they must be composed inside an Activity, and the overlay needs a
 * FragmentActivity. The overlay's error text is local state that the prompt's error callback fills
 * and the Unlock button clears before asking again.
 */
package com.symeto.hishabledger

import android.app.Activity
import android.view.WindowManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

// Keeps the window out of screenshots and the recent-apps preview while it is composed.
@Composable
fun SecureWindow() {
    // The cast throws ClassCastException if the composition is not hosted by an Activity.
    val window = (LocalContext.current as Activity).window
    // Keyed on the window, and onDispose clears the flag, so the flag lasts only while this
    // composable is in the tree.
    DisposableEffect(window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

// Covers the app until the device's own authentication (biometric or screen lock) succeeds. An
// error or cancel keeps it locked, shows why, and Unlock asks again.
@Composable
fun AppLockOverlay(onUnlock: () -> Unit) {
    val activity = LocalContext.current as FragmentActivity
    var error by remember { mutableStateOf("") }
    // Remembered per activity so recomposition does not build a new prompt; the LaunchedEffect
    // below is keyed on this instance.
    val prompt = remember(activity) {
        BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onUnlock()
            // An error ends the session, a user cancel included (the app-lock test sends code 5
            // with "Canceled"); the message is shown and onUnlock is not called.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) { error = errString.toString() }
        })
    }
    val info = remember {
        BiometricPrompt.PromptInfo.Builder().setTitle("Unlock ledger")
            .setAllowedAuthenticators(BIOMETRIC_WEAK or DEVICE_CREDENTIAL).build()
    }
    // Runs when the overlay first composes, so the prompt opens by itself, and again only if the
    // prompt instance changes.
    LaunchedEffect(prompt) { prompt.authenticate(info) }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.Lock, null)
            Text("Ledger is locked", style = MaterialTheme.typography.titleLarge)
            if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            // Clearing first hides the old message while the new session runs.
            Button(onClick = { error = ""; prompt.authenticate(info) }) { Text("Unlock") }
        }
    }
}
