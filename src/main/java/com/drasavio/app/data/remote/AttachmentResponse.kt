package com.drasavio.app.data.remote

// ── Attachments ──────────────────────────────────────────────────────────────

data class AttachmentResponse(
    val attachment_id: String
)
