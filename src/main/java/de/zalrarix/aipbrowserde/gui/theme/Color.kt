/*
 * Color constants for the app theme: a primary and a secondary family, each in base, light,
 * extra-light, ultra-light and dark shades, plus white text colors, consumed by Theme.kt.
 */
package de.zalrarix.aipbrowserde.gui.theme

import androidx.compose.ui.graphics.Color

val primaryColor = Color(0xFF183048)
val primaryLightColor = Color(0xFF4A5D70)
val primaryExtraLightColor = Color(0xFFBBC7D4)
val primaryUltraLightColor = Color(0xFFEFF7FF)
val primaryDarkColor = Color(0xFF0F273F)

val secondaryColor = Color(0xFFA60000)
val secondaryLightColor = Color(0xFFDF462B)
val secondaryExtraLightColor = Color(0xFFFFCDCD)
val secondaryUltraLightColor = Color(0xFFFFCDCD)
val secondaryDarkColor = Color(0xFF700000)

val primaryTextColor = Color(0xFFFFFFFF)
val secondaryTextColor = Color(0xFFFFFFFF)

/**
 * Aliases secondaryColor, so link color follows any change to it.
 */
val linkColor = secondaryColor
