package com.drasavio.app.data.crypto

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate keeps one DataStore per process for the "crypto" file.
 */
private val Context.cryptoStore: DataStore<Preferences> by preferencesDataStore(name = "crypto")
