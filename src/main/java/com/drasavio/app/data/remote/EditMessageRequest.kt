/*
 * Holds a message id and the replacement body for an edit.
 */
package com.drasavio.app.data.remote

data class EditMessageRequest(val message_id: Long, val body: String)
