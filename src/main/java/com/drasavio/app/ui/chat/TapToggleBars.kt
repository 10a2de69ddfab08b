/*
 * Flips showBars on every tap, so each tap shows or hides the bars.
 */
package com.drasavio.app.ui.chat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapToToggleBars(showBars: MutableState<Boolean>) {
    detectTapGestures(
        onTap = {
            showBars.value = !showBars.value
        }
    )
    }
