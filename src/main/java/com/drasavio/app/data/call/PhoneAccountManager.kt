/*
 * Registers a self-managed Telecom phone account bound to TeviConnectionService and reports
 * incoming calls through it; Telecom then asks that service to create the connection.
 * addIncomingCall packs caller id and name into the incoming-call extras that
 * TeviConnectionService reads back. If Telecom refuses with SecurityException, it registers the
 * account and tries once more. Errors are swallowed, so callers get no signal of failure.
 */
package com.drasavio.app.data.call

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

object PhoneAccountManager {
    /**
     * Together with the service component this id identifies the account; register and
     * addIncomingCall both build the handle through getHandle, so they always match.
     */
    private const val ACCOUNT_ID = "tevi_voip"

    fun getHandle(context: Context): PhoneAccountHandle {
        return PhoneAccountHandle(
            ComponentName(context.packageName, TeviConnectionService::class.java.name),
            ACCOUNT_ID
        )
    }

    fun register(context: Context) {
        try {
            val telecom = context.getSystemService(TelecomManager::class.java)
            val handle = getHandle(context)
            // Self-managed means the app supplies its own call UI instead of the system dialer.
            val account = PhoneAccount.builder(handle, "Tevi")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme("sip")
                .build()
            telecom.registerPhoneAccount(account)
        } catch (e: Exception) {
        }
    }

    fun addIncomingCall(context: Context, callerId: Long, callerName: String) {
        try {
            val telecom = context.getSystemService(TelecomManager::class.java)
            val handle = getHandle(context)
            val extras = Bundle().apply {
                // These keys must match the ones read in
                // TeviConnectionService.onCreateIncomingConnection.
                putLong("caller_id", callerId)
                putString("caller_name", callerName)
            }
            val telecomExtras = Bundle().apply { putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras) }
            telecom.addNewIncomingCall(handle, telecomExtras)
        } catch (e: SecurityException) {
            // Account not registered yet — register then retry
            register(context)
            // Only one retry is made, and its failure is dropped silently.
            try {
                val telecom = context.getSystemService(TelecomManager::class.java)
                val handle = getHandle(context)
                val extras = Bundle().apply {
                    putLong("caller_id", callerId)
                    putString("caller_name", callerName)
                }
                val telecomExtras = Bundle().apply { putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras) }
                telecom.addNewIncomingCall(handle, telecomExtras)
            } catch (_: Exception) {}
        }
    }
}
