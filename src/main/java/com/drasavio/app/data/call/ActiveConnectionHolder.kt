/*
 * Holds at most one TeviConnection for the whole process; each set replaces the previous one and
 * clear drops it.
 */
package com.drasavio.app.data.call

// Единый holder активного TeviConnection.
object ActiveConnectionHolder {
    private var connection: TeviConnection? = null
    fun set(conn: TeviConnection) { connection = conn }
    fun get(): TeviConnection? = connection
    fun clear() { connection = null }
}
