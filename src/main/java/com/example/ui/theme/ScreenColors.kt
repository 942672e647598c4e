package com.example.ui.theme

// lowerCamel names used by the screens (PascalCase BorderStroke would clash with compose's class);
// in their own file, since getters of both spellings in Color.kt clash on the JVM
val darkBackground      = DarkBackground
val darkSurface         = DarkSurface
val darkSurfaceElevated = DarkSurfaceElevated
val bullishGreen        = BullishGreen
val bullishGreenAlpha   = BullishGreenAlpha
val bearishRed          = BearishRed
val accentGold          = AccentGold
val accentCyan          = AccentCyan
val textPrimary         = TextPrimary
val textSecondary       = TextSecondary
val textMuted           = TextMuted
val borderStroke        = BorderStroke
