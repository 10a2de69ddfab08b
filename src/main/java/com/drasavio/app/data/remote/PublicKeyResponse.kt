/*
 * Carries a single public key string in one non-null field.
 */
package com.drasavio.app.data.remote

data class PublicKeyResponse(val public_key: String)
