/*
 * Turns drag gestures into x and y offsets stored in caller-owned float states.
 */
package com.drasavio.app.ui.call

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Moves the offsets by each drag amount, clamping them to 0..maxXPx and 0..maxYPx. */
internal suspend fun PointerInputScope.dragCallOffset(
    maxXPx: Float,
    maxYPx: Float,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    // Example: x 100, max 120, drag +50 gives 120; a negative maximum makes coerceIn throw.
    detectDragGestures(
        onDrag = { change, drag ->
            change.consume()
            offsetX.floatValue =
                (offsetX.floatValue + drag.x).coerceIn(0f, maxXPx)
            offsetY.floatValue =
                (offsetY.floatValue + drag.y).coerceIn(0f, maxYPx)
        },
    )
}
