/*
 * Draws a round user avatar: the user's uploaded image fetched by id, or, if there is none, a
 * colored circle showing the first letter of the display name, with an optional green online dot
 * on top. avatarColor gives each id a fixed fallback color, so a user looks the same on every
 * screen.
 */
package com.drasavio.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drasavio.app.data.remote.ApiClient
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest

fun avatarColor(userId: Long): Color {
    val colors = listOf(
        Color(0xFF0D9488), Color(0xFF2563EB), Color(0xFFDB2777), Color(0xFFEA580C),
        Color(0xFF7C3AED), Color(0xFF059669), Color(0xFFDC2626), Color(0xFF4F46E5)
    )
    // The remainder by the list size picks the color, so the same id always maps to the same
    // entry; for example, id 10 gives 10 % 8 = 2, the third color.
    return colors[(userId % colors.size).toInt()]
}

@Composable
fun UserAvatar(
    userId: Long,
    displayName: String,
    hasAvatar: Boolean,
    size: Dp = 48.dp,
    fontSize: TextUnit = 20.sp,
    avatarVersion: Long = 0L,
    isOnline: Boolean = false
) {
    Box(contentAlignment = Alignment.TopStart) {
        if (hasAvatar) {
            val context = LocalContext.current
            // Adding the version changes the request data, so cached copies of an older image are
            // not reused after an update; a version of 0 or less gives the plain URL.
            val avatarUrl = if (avatarVersion > 0)
                "${ApiClient.BASE_URL}api/avatar?id=$userId&v=$avatarVersion"
            else
                "${ApiClient.BASE_URL}api/avatar?id=$userId"
            // Crop fills the whole square, and the circle clip then trims off the corners.
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(avatarUrl)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .build(),
                contentDescription = "Аватар",
                modifier = Modifier.size(size).clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Surface(
                modifier = Modifier.size(size),
                shape = CircleShape,
                color = avatarColor(userId)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = displayName.firstOrNull()?.uppercase() ?: "?",
                        color = Color.White,
                        fontSize = fontSize,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
        if (isOnline) {
            // Online indicator placed at the bottom-right corner of the avatar
            val dotSize = size * 0.25f
            Box(
                modifier = Modifier
                    .size(dotSize)
                    .offset(x = size - dotSize, y = size - dotSize)
                    .background(Color(0xFF22C55E), CircleShape)
                    .border(1.5.dp, Color.White, CircleShape)
            )
        }
    }
}
