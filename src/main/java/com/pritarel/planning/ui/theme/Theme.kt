/*
 * Defines the app's Material 3 theme. It names the brand colors, builds a light and a dark color
 * scheme mostly from them, and sets one typography scale for both. IgacTheme picks a scheme from a
 * dark-mode flag and wraps its content in MaterialTheme. The colors are public, so screens can
 * also use them directly.
 */
package com.pritarel.planning.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Color(Long) takes a packed 0xAARRGGBB value.
val IgacNavy = Color(0xFF1A3A5C)
val IgacNavyDark = Color(0xFF102438)
/**
 * Gold is the secondary color in the light scheme and becomes the primary color in the dark
 * scheme.
 */
val IgacGold = Color(0xFFC8A94A)
val IgacGoldLight = Color(0xFFE3D3A0)
val IgacBackground = Color(0xFFF7F7F5)
val IgacSurface = Color(0xFFFFFFFF)
/**
 * The light scheme takes this as its error color, and the dark scheme sets a separate one.
 */
val IgacError = Color(0xFFB3261E)
val IgacSuccess = Color(0xFF1E7D32)
val IgacMuted = Color(0xFF6B6B6B)
val IgacCardAlt = Color(0xFFF0F0EE)
val IgacTextPrimary = Color(0xFF1B1B1B)
val IgacTextOnNavy = Color(0xFFFFFFFF)

/**
 * Roles not named here, such as tertiary, keep the defaults of lightColorScheme.
 */
private val IgacLightColors: ColorScheme = lightColorScheme(
    primary = IgacNavy,
    onPrimary = IgacTextOnNavy,
    primaryContainer = IgacNavyDark,
    onPrimaryContainer = IgacTextOnNavy,
    secondary = IgacGold,
    onSecondary = IgacTextPrimary,
    secondaryContainer = IgacGoldLight,
    onSecondaryContainer = IgacTextPrimary,
    background = IgacBackground,
    onBackground = IgacTextPrimary,
    surface = IgacSurface,
    onSurface = IgacTextPrimary,
    error = IgacError
)

/**
 * Background, surface, their on-colors and error are inline values here, so editing the named
 * palette constants does not change them in dark mode.
 */
private val IgacDarkColors: ColorScheme = darkColorScheme(
    primary = IgacGold,
    onPrimary = IgacTextPrimary,
    primaryContainer = IgacNavy,
    onPrimaryContainer = IgacTextOnNavy,
    secondary = IgacGold,
    onSecondary = IgacTextPrimary,
    background = Color(0xFF101418),
    onBackground = Color(0xFFE9E9E9),
    surface = Color(0xFF1A1F24),
    onSurface = Color(0xFFE9E9E9),
    error = Color(0xFFCF6679)
)

/**
 * Styles not listed keep Material's defaults. bodySmall is the only style here that fixes a color,
 * IgacMuted, and that color stays the same in both schemes.
 */
val IgacTypography: Typography = Typography(
    headlineMedium = TextStyle(
        fontSize = 26.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.2.sp
    ),
    headlineSmall = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.15.sp
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.1.sp
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium
    ),
    titleSmall = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.5.sp
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 22.sp
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Normal,
        color = IgacMuted
    ),
    labelLarge = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.3.sp
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.8.sp
    )
)

/**
 * darkTheme defaults to the system setting, and passing it explicitly forces one scheme.
 */
@Composable
fun IgacTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Typography stays the same in both modes, and only the color scheme switches.
    MaterialTheme(
        colorScheme = if (darkTheme) IgacDarkColors else IgacLightColors,
        typography = IgacTypography,
        content = content
    )
}
