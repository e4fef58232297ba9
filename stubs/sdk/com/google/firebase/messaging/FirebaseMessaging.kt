// Stand-in for Firebase Cloud Messaging (not served here); no push server is reached.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseMessaging private constructor() {
    fun register(): Task<Void?> = Tasks.forResult(null)

    companion object {
        fun getInstance(): FirebaseMessaging = FirebaseMessaging()
    }
}
