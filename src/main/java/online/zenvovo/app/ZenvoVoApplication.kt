/*
 * On process start, registers the notification channel that pushed notifications post to and
 * records the distribution channel as an analytics user property. It then initialises the RuStore
 * push client when a project id is configured. The channel is created before anything else so
 * NativeNotificationPresenter always has a channel to target.
 */
package online.zenvovo.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import ru.rustore.sdk.pushclient.RuStorePushClient

class ZenvoVoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        FirebaseAnalytics.getInstance(this).setUserProperty(
            "distribution_channel",
            getString(R.string.distribution_channel)
        )
        // The id is trimmed, so a whitespace-only id counts as missing, matching PushCoordinator's
        // isNotBlank check.
        val projectId = getString(R.string.rustore_push_project_id).trim()
        if (projectId.isEmpty()) return

        // Initialisation runs on its own named thread. A failure is only logged, so app start is
        // not blocked or aborted.
        Thread({
            try {
                RuStorePushClient.init(this, projectId)
            } catch (throwable: Throwable) {
                Log.e(TAG, "RuStore Push initialization failed", throwable)
            }
        }, "zenvovo-push-init").start()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            getString(R.string.push_channel_id),
            getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = getString(R.string.push_channel_description) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private companion object {
        const val TAG = "ZenvoVoPush"
    }
}
