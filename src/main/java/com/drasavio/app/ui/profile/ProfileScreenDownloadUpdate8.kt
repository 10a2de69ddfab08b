package com.drasavio.app.ui.profile

import android.content.Context
import com.drasavio.app.data.remote.UpdateManager

/**
 * Must be called from a coroutine; suspends while UpdateManager.download runs.
 */
suspend fun downloadUpdate8(context: Context) {
    UpdateManager.download(context)
}
