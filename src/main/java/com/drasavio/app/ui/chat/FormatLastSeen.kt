package com.drasavio.app.ui.chat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Reads the server's UTC time stamps ("2026-12-16T10:00:00Z"); null when the text is not one. */
internal fun parseServerTime(value: String): Date? = try {
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .parse(value.take(19))
} catch (_: Exception) { null }

/** Local clock time of a server time stamp, or "" when it can't be read. */
internal fun formatTime(value: String?): String =
    value?.let { parseServerTime(it) }?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(it) } ?: ""

/**
 * When the peer was last online, to follow "был(а)": "только что" within a minute, "в 14:05" today,
 * "вчера в 14:05", otherwise "03.12 в 14:05". Text that is no time stamp is shown as it is.
 */
fun formatLastSeen(lastSeen: String, now: Date = Date()): String {
    val date = parseServerTime(lastSeen) ?: return lastSeen
    if (now.time - date.time in 0 until 60_000) return "только что"
    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
    val day = Calendar.getInstance().apply { this.time = date }
    val today = Calendar.getInstance().apply { this.time = now }
    fun sameDay(a: Calendar, b: Calendar) = a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
    if (sameDay(day, today)) return "в $time"
    today.add(Calendar.DAY_OF_YEAR, -1)
    if (sameDay(day, today)) return "вчера в $time"
    return SimpleDateFormat("dd.MM", Locale.getDefault()).format(date) + " в $time"
}
