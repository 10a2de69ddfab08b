package com.drasavio.app.ui.profile

import android.content.Context
import com.drasavio.app.data.remote.UpdateManager

/**
 * Also suspends until UpdateManager.download returns; no extra work here.
 */
suspend fun downloadUpdate9(context: Context) {
    UpdateManager.download(context)
}
