/*
 * Builds the light Material palette from the color constants and offers two fixed styling-hint
 * sets, picked by stylingHints from the touch flag.
 */
package de.zalrarix.aipbrowserde.gui.theme

import androidx.compose.material.lightColors
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Positional arguments follow lightColors' order: primary, primaryVariant, secondary,
 * secondaryVariant, background, surface, error, onPrimary, onSecondary.
 */
val LightColorPalette = lightColors(
    primaryColor,
    primaryDarkColor,
    secondaryColor,
    secondaryDarkColor,
    primaryExtraLightColor,
    primaryUltraLightColor,
    Color.Red,
    primaryUltraLightColor,
    secondaryUltraLightColor,
    onBackground = primaryDarkColor,
    onSurface = primaryDarkColor,
)

/**
 * Keeps cornerSize 5 but raises navBarSize from 40 to 48 and removes button padding.
 */
val touchOptimizedStylingHints = StylingHints(
    optimizeForTouchDevice = true,
    navBarSize = 48,
    defaultButtonPadding = 0.dp,
)

val pointerOptimizedStylingHints = StylingHints()

fun stylingHints(optimizeForTouchDevice: Boolean) = if (optimizeForTouchDevice) touchOptimizedStylingHints else pointerOptimizedStylingHints
