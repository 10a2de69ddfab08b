/*
 * Keeps the login session and a few app flags in the settings Preferences DataStore. Each write
 * runs inside edit, which applies its changes as one transaction. Each read takes the current
 * snapshot with first() on the data flow, so a getter returns one value and does not keep watching
 * for changes. Missing keys read as false, 0 or an empty string, while the token and user id read
 * as null.
 */
package com.drasavio.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * One DataStore per process for the session and the app's settings.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class TokenStorage(private val context: Context) {
    // Token and user id are written in one edit, so a reader never sees one from this call without
    // the other.
    suspend fun saveSession(token: String, userId: Long) {
        context.dataStore.edit { prefs ->
            prefs[TOKEN_KEY] = token
            prefs[USER_ID_KEY] = userId
        }
    }

    suspend fun getToken(): String? =
        context.dataStore.data.map { it[TOKEN_KEY] }.first()

    suspend fun getUserId(): Long? =
        context.dataStore.data.map { it[USER_ID_KEY] }.first()

    suspend fun isAgreementAccepted(): Boolean =
        context.dataStore.data.map { it[AGREEMENT_KEY] ?: false }.first()

    suspend fun isBiometricEnabled(): Boolean =
        context.dataStore.data.map { it[BIOMETRIC_KEY] ?: false }.first()

    suspend fun enableBiometric() {
        context.dataStore.edit { it[BIOMETRIC_KEY] = true }
    }

    suspend fun acceptAgreement() {
        context.dataStore.edit { it[AGREEMENT_KEY] = true }
    }

    suspend fun getInvitesLeft(): Int =
        context.dataStore.data.map { it[INVITES_LEFT_KEY] ?: 0 }.first()

    suspend fun saveInvitesLeft(count: Int) {
        context.dataStore.edit { it[INVITES_LEFT_KEY] = count }
    }

    suspend fun getSeenVersion(): String =
        context.dataStore.data.map { it[SEEN_VERSION_KEY] ?: "" }.first()

    suspend fun setSeenVersion(version: String) {
        context.dataStore.edit { it[SEEN_VERSION_KEY] = version }
    }

    // Removes only the two session keys; the agreement, biometric, invite and seen-version values
    // stay in place.
    suspend fun clearToken() {
        context.dataStore.edit { prefs ->
            prefs.remove(TOKEN_KEY)
            prefs.remove(USER_ID_KEY)
        }
    }

    companion object {
        /**
         * These strings are the keys stored on disk, so renaming one leaves values saved earlier
         * unreadable under the new key.
         */
        private val TOKEN_KEY = stringPreferencesKey("jwt_token")
        private val USER_ID_KEY = longPreferencesKey("user_id")
        private val AGREEMENT_KEY = booleanPreferencesKey("agreement_accepted")
        private val BIOMETRIC_KEY = booleanPreferencesKey("biometric_enabled")
        private val INVITES_LEFT_KEY = intPreferencesKey("invites_left")
        private val SEEN_VERSION_KEY = stringPreferencesKey("seen_version")
    }
}
