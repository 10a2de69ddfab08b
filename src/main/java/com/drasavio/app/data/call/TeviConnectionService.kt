/*
 * Telecom calls this service to build connections for the self-managed account. Incoming
 * connections read caller id and name from the incoming-call extras, get a sip address and display
 * name, and start ringing. Outgoing connections take the request's address and start dialing. Each
 * created connection is stored in ActiveConnectionHolder, replacing any earlier one. When Telecom
 * cannot create a connection, the failure reaches CallManager as a reject for incoming calls or an
 * end for outgoing ones.
 */
package com.drasavio.app.data.call

import android.net.Uri
import android.os.Bundle
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

class TeviConnectionService : ConnectionService() {

    override fun onCreateIncomingConnection(
        phoneAccountHandle: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        val extras = request?.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: Bundle()
        val callerId = extras.getLong("caller_id", 0)
        val callerName = extras.getString("caller_name") ?: ""

        val connection = TeviConnection(true)
        connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        connection.setAddress(Uri.parse("sip:$callerId@tevi.app"), TelecomManager.PRESENTATION_ALLOWED)
        connection.setCallerDisplayName(callerName, TelecomManager.PRESENTATION_ALLOWED)
        connection.setRinging()
        ActiveConnectionHolder.set(connection)
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        phoneAccountHandle: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        val extras = request?.extras?.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: return
        val callerId = extras.getLong("caller_id", 0)
        // Without extras the method has already returned, and a caller id of 0 or less triggers no
        // reject.
        if (callerId > 0) CallManager.rejectCall()
    }

    override fun onCreateOutgoingConnection(
        phoneAccountHandle: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        val connection = TeviConnection(false)
        connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        // A null request yields an empty address.
        connection.setAddress(request?.address ?: Uri.EMPTY, TelecomManager.PRESENTATION_ALLOWED)
        connection.setDialing()
        ActiveConnectionHolder.set(connection)
        return connection
    }

    override fun onCreateOutgoingConnectionFailed(
        phoneAccountHandle: PhoneAccountHandle?,
        request: ConnectionRequest?
    ) {
        CallManager.endCall()
    }
}
