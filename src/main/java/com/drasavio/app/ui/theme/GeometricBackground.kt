/*
 * Paints a decorative backdrop of faint circles, a triangle and a diamond across the whole
 * available area. GeometricBackground takes three theme colors at fixed alphas and hands them to
 * drawGeometry. drawGeometry places each large shape as a fraction of the canvas width and height,
 * so the layout scales with the screen.
 */
package com.drasavio.app.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

@Composable
fun GeometricBackground() {
    // Colors come from the current MaterialTheme, so the backdrop follows the light or dark
    // scheme, and the low alphas keep the shapes faint.
    val color1 = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
    val color2 = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.25f)
    val color3 = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawGeometry(color1, color2, color3)
    }
}

/**
 * Shapes paint in call order, so a later shape covers an earlier one where they overlap.
 */
fun DrawScope.drawGeometry(color1: Color, color2: Color, color3: Color) {
    val width = size.width
    val height = size.height
    
    // Large circle shapes
    drawCircle(
        color = color2,
        radius = width * 0.4f,
        center = Offset(width * -0.1f, height * 0.15f)
    )
    
    // The center sits past the right edge at 1.1 × width, so only part of this circle shows: at
    // width 1000 the center is at x 1100 and the radius is 300, reaching in to x 800.
    drawCircle(
        color = color1,
        radius = width * 0.3f,
        center = Offset(width * 1.1f, height * 0.1f)
    )
    
    drawCircle(
        color = color3,
        radius = width * 0.35f,
        center = Offset(width * 0.8f, height * 0.85f)
    )
    
    // Triangle shape
    val trianglePath = Path().apply {
        // Vertices are fractions of the canvas: on a 1000 × 2000 canvas they land at (100,1400),
        // (400,1100) and (250,1700).
        moveTo(width * 0.1f, height * 0.7f)
        lineTo(width * 0.4f, height * 0.55f)
        lineTo(width * 0.25f, height * 0.85f)
        close()
    }
    drawPath(
        path = trianglePath, 
        color = color1
    )
    
    // Diamond shape
    val diamondPath = Path().apply {
        moveTo(width * 0.7f, height * 0.35f)
        lineTo(width * 0.8f, height * 0.28f)
        lineTo(width * 0.9f, height * 0.35f)
        lineTo(width * 0.8f, height * 0.42f)
        close()
    }
    drawPath(
        path = diamondPath, 
        color = color2
    )
    
    // Small accent circles
    drawCircle(
        color = color1,
        radius = 8f,
        center = Offset(width * 0.15f, height * 0.4f)
    )
    
    // These dot radii are raw pixels rather than fractions, so the dots keep one size on any
    // canvas.
    drawCircle(
        color = color2,
        radius = 6f,
        center = Offset(width * 0.85f, height * 0.6f)
    )
    
    drawCircle(
        color = color3,
        radius = 10f,
        center = Offset(width * 0.5f, height * 0.2f)
    )
    
    // Additional small dots
    drawCircle(
        color = color1,
        radius = 5f,
        center = Offset(width * 0.6f, height * 0.75f)
    )
    
    drawCircle(
        color = color2,
        radius = 7f,
        center = Offset(width * 0.3f, height * 0.9f)
    )
}
