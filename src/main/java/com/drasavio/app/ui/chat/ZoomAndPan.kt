/*
 * Applies pinch zoom and pan. Each gesture scales the image, and the offsets follow the pan only
 * while zoomed.
 */
package com.drasavio.app.ui.chat

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectZoomAndPan(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        if (scale.floatValue > 1f) {
            offsetX.floatValue += pan.x
            offsetY.floatValue += pan.y
        } else {
            // Back at scale 1, the image is recentred.
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        }
    }
}
