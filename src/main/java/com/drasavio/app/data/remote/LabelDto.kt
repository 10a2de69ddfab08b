package com.drasavio.app.data.remote

data class LabelDto(val name: String)
