package com.drasavio.app.data.remote

data class LinkPreview(val url: String, val title: String, val description: String, val imageUrl: String?)
