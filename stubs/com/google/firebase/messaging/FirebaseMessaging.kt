// Stand-in for Firebase Cloud Messaging, which can't make a push token here (it needs Google Play
// services and Google's servers). Only what MainActivity calls: getInstance() and token, answered
// through the real play-services-tasks Task API with a token made at random for each instance.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val instanceToken = UUID.randomUUID().toString() + ":" + UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() = Tasks.forResult(instanceToken)

    companion object {
        private val defaultInstance by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = defaultInstance
    }
}
