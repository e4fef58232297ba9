// Stand-in for the RuStore push SDK (not served here): a token made once and kept in the app's preferences.
package ru.rustore.sdk.pushclient

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import java.util.UUID

object RuStorePushClient {
    @Volatile
    private var application: Application? = null

    /**
     * projectId is ignored in this stub; the real client uses it to obtain tokens from RuStore.
     */
    fun init(application: Application, projectId: String) {
        this.application = application
    }

    fun getToken(): Task<String> {
        val context = application
            ?: return Tasks.forException(RuStorePushClientException("RuStorePushClient is not initialized"))
        val preferences = context.getSharedPreferences("rustore_push_client", Context.MODE_PRIVATE)
        val token = preferences.getString("token", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
        return Tasks.forResult(token)
    }
}
