/*
 * Handles horizontal drags in a full-screen image viewer. While the image is not zoomed, drag
 * distance builds up in offsetX, and on release that total decides whether to move fullScreenIndex
 * forward, back or not at all. It shares scale and both offsets with detectZoomAndPan, so zoom
 * state controls whether swiping works.
 */
package com.drasavio.app.ui.chat

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectSwipeNavigation(
    offsetX: MutableFloatState,
    fullScreenIndex: MutableIntState,
    fullScreenBitmaps: MutableState<List<Bitmap>>,
    scale: MutableFloatState,
    offsetY: MutableFloatState
) {
    detectHorizontalDragGestures(
        onDragEnd = {
            // A drag beyond 100px switches to the next or previous image and resets zoom
            if (offsetX.floatValue < -100f && fullScreenIndex.intValue < fullScreenBitmaps.value.size - 1) {
                fullScreenIndex.intValue++
                scale.floatValue = 1f
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            } else if (offsetX.floatValue > 100f && fullScreenIndex.intValue > 0) {
                fullScreenIndex.intValue--
                scale.floatValue = 1f
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            } else if (scale.floatValue <= 1f) {
                offsetX.floatValue = 0f
            }
        },
        onHorizontalDrag = { _, dragAmount ->
            if (scale.floatValue <= 1f) {
                offsetX.floatValue += dragAmount
            }
        }
    )
}
