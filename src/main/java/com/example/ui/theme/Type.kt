package com.example.ui.theme

import androidx.compose.material3.Typography

// Material 3 defaults; the screens set their own sizes and weights.
val Typography = Typography()
