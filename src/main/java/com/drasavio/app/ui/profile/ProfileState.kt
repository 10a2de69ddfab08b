/*
 * Holds one immutable snapshot of the profile screen; with every field defaulted, ProfileState()
 * is the empty starting state.
 */
package com.drasavio.app.ui.profile

import com.drasavio.app.data.remote.UserDto

/**
 * storageLimit defaults to 50 × 1024 × 1024 = 52,428,800.
 */
data class ProfileState(
    val user: UserDto? = null,
    val saved: Boolean = false,
    val avatarVersion: Long = 0L,
    val storageUsed: Long = 0L,
    val storageLimit: Long = 50L * 1024 * 1024,
    val error: String? = null
)
