/*
 * Wraps a single public key string as a request payload.
 */
package com.drasavio.app.data.remote

data class UploadKeyRequest(val public_key: String)
