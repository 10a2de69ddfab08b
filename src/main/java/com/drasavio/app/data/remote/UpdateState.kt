/*
 * Immutable snapshot of an app update check and its download; the defaults describe no update
 * found and nothing started.
 */
package com.drasavio.app.data.remote

data class UpdateState(
    val available: Boolean = false,
    val forceUpdate: Boolean = false,
    val versionName: String = "",
    val downloading: Boolean = false,
    val downloaded: Boolean = false,
    val progress: Int = 0,
    val error: String? = null
)
