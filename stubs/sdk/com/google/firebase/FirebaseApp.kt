// Stand-in for Firebase's FirebaseApp (the Firebase SDK is not served here): only what the app calls.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val applicationContext: Context) {
    companion object {
        @Volatile
        private var default: FirebaseApp? = null

        internal val instance: FirebaseApp
            get() = default ?: throw IllegalStateException("Default FirebaseApp is not initialized")

        /** The default app exists when the string resource google_app_id is set, as the real SDK starts it from there. */
        fun getApps(context: Context): List<FirebaseApp> {
            val id = context.resources.getIdentifier("google_app_id", "string", context.packageName)
            if (id == 0 || context.getString(id).isBlank()) return emptyList()
            return listOf(FirebaseApp(context.applicationContext).also { default = it })
        }
    }
}
