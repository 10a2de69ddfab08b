/*
 * Supplies the app's Material 3 theme from two fixed color schemes built on the shared palette.
 * TeviTheme picks one scheme by the dark flag and wraps the content in MaterialTheme with the
 * shared Typography.
 */
package com.drasavio.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any color role not listed here keeps the default that darkColorScheme gives it.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Teal80,
    onPrimary = Color(0xFF003731),
    primaryContainer = Color(0xFF005048),
    onPrimaryContainer = Teal80,
    secondary = TealGrey80,
    tertiary = Mint80,
    background = Color(0xFF1A1C1E),
    surface = Color(0xFF1A1C1E),
    surfaceVariant = Color(0xFF2D3135),
    onSurfaceVariant = Color(0xFFCAC4D0)
)

private val LightColorScheme = lightColorScheme(
    primary = Teal40,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFCCFBF1),
    onPrimaryContainer = Color(0xFF0D3D38),
    secondary = TealGrey40,
    tertiary = Mint40,
    background = Color(0xFFF8FAF9),
    surface = Color(0xFFF8FAF9),
    surfaceVariant = Color(0xFFE8F5E9),
    onSurfaceVariant = Color(0xFF49454F)
)

/**
 * darkTheme defaults to the system setting, and passing it explicitly forces one scheme whatever
 * the device uses.
 */
@Composable
fun TeviTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colorScheme = if (darkTheme) {
        DarkColorScheme
    } else {
        LightColorScheme
    }

    // Everything composed inside content reads its colors and type from here, including the shape
    // colors in GeometricBackground.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
