/*
 * Wraps a list of messages that may be null, so callers must check it.
 */
package com.drasavio.app.data.remote

data class MessagesResponse(val messages: List<MessageDto>?)
