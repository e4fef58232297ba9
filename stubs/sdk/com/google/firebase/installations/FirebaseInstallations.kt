// Stand-in for Firebase Installations (not served here): an id made once and kept in the app's preferences.
package com.google.firebase.installations

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstallations private constructor(private val context: Context) {
    /**
     * Completes at once with a random UUID, while the real getId() can complete later.
     */
    val id: Task<String>
        get() {
            val preferences = context.getSharedPreferences("firebase_installations", Context.MODE_PRIVATE)
            val stored = preferences.getString("id", null)
            if (stored != null) return Tasks.forResult(stored)
            val created = UUID.randomUUID().toString()
            preferences.edit().putString("id", created).apply()
            return Tasks.forResult(created)
        }

    companion object {
        fun getInstance(): FirebaseInstallations = FirebaseInstallations(FirebaseApp.instance.applicationContext)
    }
}
