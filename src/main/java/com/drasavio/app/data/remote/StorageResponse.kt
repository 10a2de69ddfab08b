package com.drasavio.app.data.remote

data class StorageResponse(val used: Long, val limit: Long)
