/*
 * Enumerates the forex tabs, pairing each with a display title and a Material icon; declaration
 * order fixes each constant's ordinal and its position in entries and values().
 */
package com.example.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.CandlestickChart
import androidx.compose.material.icons.filled.CurrencyExchange
import androidx.compose.material.icons.filled.Feed
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.ui.graphics.vector.ImageVector

public enum class ForexTab(
  public val title: String,
  public val icon: ImageVector,
) {
  SIGNALS("Signals", Icons.Default.NotificationsActive),
  CHARTS("Charts", Icons.Default.CandlestickChart),
  MARKETS("Markets", Icons.Default.CurrencyExchange),
  NEWS("News", Icons.Default.Feed),
  /**
   * The label shown is "Metrics", so UI text should come from title rather than the constant name
   * DASHBOARD.
   */
  DASHBOARD("Metrics", Icons.Default.Assessment),
  ;
}
