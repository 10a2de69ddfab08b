/*
 * Clears the keep-screen-on flag when the owning DisposableEffect is disposed; a null window does
 * nothing.
 */
package com.drasavio.app.ui.call

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ClearWindowFlagOnDispose(private val window: Window?) :
    DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
