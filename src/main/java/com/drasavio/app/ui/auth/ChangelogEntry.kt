/*
 * Holds one version's feature and fix notes, each defaulting to empty.
 */
package com.drasavio.app.ui.auth

data class ChangelogEntry(
    val version: String,
    val features: List<String> = emptyList(),
    val fixes: List<String> = emptyList()
)
