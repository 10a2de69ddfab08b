/*
 * Defines teal, teal-grey and mint colors: the 80 set feeds the dark scheme and the 40 set feeds
 * the light one.
 */
package com.drasavio.app.ui.theme

import androidx.compose.ui.graphics.Color

val Teal80 = Color(0xFFA7F3D0)
val TealGrey80 = Color(0xFFB2DFDB)
val Mint80 = Color(0xFFC8E6C9)

val Teal40 = Color(0xFF0D9488)
val TealGrey40 = Color(0xFF4DB6AC)
val Mint40 = Color(0xFF66BB6A)
