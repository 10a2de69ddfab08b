/*
 * Pairs a version string with a minimum version that defaults to empty.
 */
package com.drasavio.app.data.remote

data class VersionResponse(
    val version: String,
    val min_version: String = ""
)
