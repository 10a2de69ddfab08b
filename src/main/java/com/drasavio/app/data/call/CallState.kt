/*
 * Stages of a call: idle, dialing or ringing, connected and ended.
 */
package com.drasavio.app.data.call

enum class CallState { IDLE, OUTGOING, INCOMING, CONNECTED, ENDED }
