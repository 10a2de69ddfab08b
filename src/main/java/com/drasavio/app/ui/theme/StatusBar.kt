/*
 * Declares a composable that takes a dark flag but draws and changes nothing.
 */
package com.drasavio.app.ui.theme

import androidx.compose.runtime.Composable

@Composable
fun SetStatusBarIconsDark(dark: Boolean) { /* no-op */ }
