/*
 * Holds a user's profile, presence and label data, and derives a display name and avatar URL from
 * it.
 */
package com.drasavio.app.data.remote

data class UserDto(
    val id: Long,
    val email: String,
    val name: String? = null,
    val nickname: String? = null,
    val status: String,
    val invites_left: Int,
    val invited_by: Long?,
    val has_avatar: Boolean = false,
    val last_seen: String? = null,
    val is_online: Boolean = false,
    val labels: List<LabelDto>?,
    val created_at: String,
    val updated_at: String
) {
    /**
     * Uses the email when the name is null, empty or whitespace-only; nickname is never consulted.
     */
    val displayName: String get() = if (name.isNullOrBlank()) email else name
    fun getAvatarUrl(): String {
        // BASE_URL is joined with no separator, so it must end with a slash.
        return "${ApiClient.BASE_URL}api/avatar?id=$id"
    }
}
