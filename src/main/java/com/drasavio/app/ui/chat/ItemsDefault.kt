package com.drasavio.app.ui.chat

// Default content type for lazy list items: always null.
object ItemsDefault : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same default content type.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
