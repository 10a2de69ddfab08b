/*
 * Wraps the announcement, which is null when there is none.
 */
package com.drasavio.app.data.remote

data class AnnouncementResponse(
    val announcement: AnnouncementDto?
)
