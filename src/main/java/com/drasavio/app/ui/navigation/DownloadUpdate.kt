/*
 * Starts an update download through UpdateManager using the given context.
 */
package com.drasavio.app.ui.navigation

import android.content.Context
import com.drasavio.app.data.remote.UpdateManager

internal suspend fun downloadUpdate(context: Context) {
    UpdateManager.download(context)
}
