/*
 * Holds the app's fixed colours as Compose Color values in 0xAARRGGBB form. Every one has alpha
 * FF, so all are fully opaque. Cream is the full-screen background that MainActivity draws behind
 * every screen.
 */
package org.welvino.app.ui

import androidx.compose.ui.graphics.Color

/** App colour palette: light tones, accents and night tones. */
object C {
    // Light
    val Cream = Color(0xFFF6EFE4)
    val Card = Color(0xFFFFFBF5)
    val Chip = Color(0xFFEFE3D2)
    val Line = Color(0xFFE3D3BD)

    // Ink & accents
    val Maroon = Color(0xFF7A1F2B)
    val Ink = Color(0xFF2A1A1C)
    val Soft = Color(0xFF6B5A57)
    val Rose = Color(0xFFEBD3CC)
    val Rose2 = Color(0xFFDDB3AA)
    val Rose3 = Color(0xFFF1D9D3)
    val Saffron = Color(0xFFC9822B)
    val Glow = Color(0xFFF4D58D)

    // Night
    val Night = Color(0xFF1E1012)
    val Night2 = Color(0xFF2E1A1C)
    val Night3 = Color(0xFF3A2226)
    val NightLine = Color(0xFF5A3A3E)
    val NightSoft = Color(0xFFC9B8AE)
}
