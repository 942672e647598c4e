/*
 * Holds two icon composables as vals of a singleton object, so each lambda is built once, when the
 * object is first initialized, and the same instance can be passed to any icon slot.
 */
package com.example.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.ui.theme.accentCyan
import com.example.ui.theme.accentGold

// Shared composable icon lambdas used by the forex screens.
public object ComposableSingletonsForexAppKt {
  /**
   * Draws the AutoAwesome icon tinted with accentGold; the contentDescription is the label screen
   * readers announce.
   */
  internal val triggerSignalIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.AutoAwesome, contentDescription = "Trigger Signal",
        tint = accentGold)
  }

  /**
   * Same pattern with the Psychology icon tinted with accentCyan.
   */
  internal val aiCopilotScannerIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Psychology, contentDescription =
        "AI Copilot & Scanner", tint = accentCyan)
  }
}
