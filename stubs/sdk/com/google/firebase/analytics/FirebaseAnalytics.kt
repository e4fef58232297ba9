// Stand-in for Firebase Analytics (not served here): user properties are logged, nothing is sent.
package com.google.firebase.analytics

import android.content.Context
import android.util.Log

class FirebaseAnalytics private constructor() {
    fun setUserProperty(name: String, value: String?) {
        Log.i("FirebaseAnalytics", "user property $name=$value")
    }

    companion object {
        fun getInstance(context: Context): FirebaseAnalytics = FirebaseAnalytics()
    }
}
