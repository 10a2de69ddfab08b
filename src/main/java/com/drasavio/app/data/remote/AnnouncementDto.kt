package com.drasavio.app.data.remote

// ── Announcements ────────────────────────────────────────────────────────────

data class AnnouncementDto(
    val id: Long,
    val title: String,
    val body: String,
    val created_at: String
)
