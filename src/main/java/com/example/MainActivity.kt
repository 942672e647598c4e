/*
 * Runs the whole Compose UI in one activity and hands it a view model scoped to the activity. On
 * Android 13 and later it asks for the notification permission each time the activity is created
 * and passes the answer to that view model.
 */
package com.example

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.example.ui.ForexApp
import com.example.ui.ForexViewModel
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    private val viewModel: ForexViewModel by viewModels()

    // The user's answer to the notification permission goes to the view model.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            viewModel.syncNotificationPermission(granted)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions no
        // request is made, so syncNotificationPermission is never called from here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            MyApplicationTheme {
                ForexApp(viewModel)
            }
        }
    }
}
