/*
 * Defines the app's palette as ARGB Compose colors: dark background and surface shades, green, red
 * and gold accents with full, dimmer and translucent variants, text tones and outline colors.
 * Theme.kt assigns most of them to Material color roles.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Dark palette
val DarkBackground     = Color(0xFF080D1A)
val DarkSurface        = Color(0xFF0F172A)
val DarkSurfaceVariant = Color(0xFF1E293B)
val DarkSurfaceElevated= Color(0xFF162036)

// Accent colors
val BullishGreen       = Color(0xFF00E676)   // neon green
val BullishGreenDim    = Color(0xFF00B050)
/**
 * The leading 0x26 byte is the alpha channel, about 15% opacity, so these colors tint whatever is
 * drawn beneath them.
 */
val BullishGreenAlpha  = Color(0x2600E676)
val BearishRed         = Color(0xFFFF5252)   // neon red
val BearishRedDim      = Color(0xFFD32F2F)
val BearishRedAlpha    = Color(0x26FF5252)
val AccentGold         = Color(0xFFFFD700)   // gold
val AccentGoldAlpha    = Color(0x26FFD700)
val AccentCyan         = Color(0xFF00E5FF)
val AccentPurple       = Color(0xFFA855F7)

// Text
val TextPrimary        = Color(0xFFF8FAFC)
val TextSecondary      = Color(0xFF94A3B8)
val TextMuted          = Color(0xFF64748B)

// Border / divider
val BorderStroke       = Color(0xFF334155)
val DividerColor       = Color(0xFF1E293B)
