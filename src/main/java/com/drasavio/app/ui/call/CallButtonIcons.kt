/*
 * Supplies reusable composable lambdas for call-screen buttons: three white 32 dp Material icons
 * with content descriptions, and two 22 sp emoji text glyphs. Each property is a stored lambda, so
 * callers can pass it as a button's content slot and Compose invokes it during composition.
 */
package com.drasavio.app.ui.call

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object CallButtonIcons {
    val declineIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            "Отклонить",
            Modifier.size(32.dp),
            Color.White
        )
    }

    val acceptIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Call,
            "Принять",
            Modifier.size(32.dp),
            Color.White
        )
    }

    val cameraEmoji: @Composable () -> Unit = {
        Text("\uD83D\uDCF9", fontSize = 22.sp)
    }

    val flipEmoji: @Composable () -> Unit = {
        Text("\uD83D\uDD04", fontSize = 22.sp)
    }

    /**
     * Uses the same Close glyph as declineIcon; only the content description differs.
     */
    val endCallIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close,
            "Завершить",
            Modifier.size(32.dp),
            Color.White
        )
    }
}
