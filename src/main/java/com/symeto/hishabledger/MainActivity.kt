/*
 * Hosts the whole Compose UI. It builds the view model from the application context, applies the
 * stored theme, and shows an unlock overlay instead of the app while app lock is on. On its first
 * composition it asks for the notification permission on Android 13 and later, or otherwise
 * refreshes the view model's permission state. The launcher callback also refreshes that state,
 * whatever the user chose.
 */
package com.symeto.hishabledger

import android.os.Build
import android.os.Bundle

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel keeps one instance across configuration changes, and passing
            // applicationContext keeps the activity itself out of it.
            val vm: BakiViewModel = viewModel { BakiViewModel(applicationContext) }
            BakiTheme(theme = vm.theme) {
                val context = LocalContext.current
                // This uses plain remember rather than a saveable state, so recreating the
                // activity, for example on rotation, locks the app again while lock is on.
                var unlocked by remember { mutableStateOf(false) }
                val flags by vm.settingsFlags.collectAsState()
                val notifyPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                    vm.refreshNotificationPermission()
                }
                // The lock overlay is shown while app lock is on and the user has not unlocked yet.
                val showLockOverlay = flags.lockEnabled && !unlocked
                if (showLockOverlay) SecureWindow()
                // On Android 13+ ask for the notification permission if it is not granted yet.
                LaunchedEffect(Unit) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
                    ) {
                        notifyPermission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        vm.refreshNotificationPermission()
                    }
                }
                if (showLockOverlay) {
                    AppLockOverlay(onUnlock = { unlocked = true })
                } else {
                    BakiApp(vm)
                }
            }
        }
    }
}
