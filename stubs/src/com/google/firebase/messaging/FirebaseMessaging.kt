// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging). The push
// service is a host that can't be had here: no FirebaseApp configuration of this app exists and the
// service isn't reachable. Only what the app calls: getInstance() and token, which hands out one
// token for this install, made once as a random id. Compiled with the tests, ahead of the real jar.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Tasks.forResult(installToken)

    companion object {
        private val installToken = "push-" + UUID.randomUUID()
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}
