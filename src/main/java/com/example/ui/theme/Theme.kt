/*
 * Maps the palette onto Material 3 color roles and supplies them to a composable tree.
 * MyApplicationTheme wraps its content in MaterialTheme with DarkColorScheme and Typography, so
 * composables inside it get these colors through MaterialTheme.colorScheme.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each container role takes the translucent variant of its accent, and the matching on-container
 * role takes the opaque variant. Text in a container therefore stays at full strength over a
 * lightly tinted background.
 */
private val DarkColorScheme = darkColorScheme(
    primary            = BullishGreen,
    onPrimary          = Color.Black,
    primaryContainer   = BullishGreenAlpha,
    onPrimaryContainer = BullishGreen,
    secondary          = BearishRed,
    onSecondary        = Color.White,
    secondaryContainer = BearishRedAlpha,
    onSecondaryContainer = BearishRed,
    tertiary           = AccentGold,
    onTertiary         = Color.Black,
    tertiaryContainer  = AccentGoldAlpha,
    onTertiaryContainer= AccentGold,
    background         = DarkBackground,
    onBackground       = TextPrimary,
    surface            = DarkSurface,
    onSurface          = TextPrimary,
    surfaceVariant     = DarkSurfaceVariant,
    onSurfaceVariant   = TextSecondary,
    outline            = BorderStroke,
    outlineVariant     = DividerColor
)

private val LightColorScheme = darkColorScheme(
    primary            = BullishGreen,
    onPrimary          = Color.Black,
    secondary          = BearishRed,
    onSecondary        = Color.White,
    tertiary           = AccentGold,
    background         = DarkBackground,
    surface            = DarkSurface
)

/**
 * Composables passed in as content read DarkColorScheme through MaterialTheme.colorScheme. Editing
 * a role in DarkColorScheme changes every composable that reads that role.
 */
@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = true,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Always dark theme
    MaterialTheme(
        colorScheme = DarkColorScheme,
        typography = Typography,
        content = content
    )
}
