package com.oblatro.app

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB, with alpha FF so every shade is fully opaque.
 */
val Bg = Color(0xFF070B14)
val Card = Color(0xFF101827)
val Cyan = Color(0xFF22D3EE)
val Ok = Color(0xFF22C55E)
val Bad = Color(0xFFEF4444)
val Muted = Color(0xFF94A3B8)
