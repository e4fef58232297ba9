/*
 * Handles RuStore push events in the same way as the Firebase service. New tokens overwrite the
 * stored rustore entry, and each message is shown through NativeNotificationPresenter. Title and
 * body come from the notification block first, then from the data keys title and body, and the
 * data map is passed as the payload.
 */
package online.zenvovo.app

import android.util.Log
import ru.rustore.sdk.pushclient.messaging.exception.RuStorePushClientException
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage
import ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService

class ZenvoVoRuStoreMessagingService : RuStoreMessagingService() {
    override fun onNewToken(token: String) {
        PushTokenStore.saveToken(this, "rustore", token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "Push received: ${message.messageId}")
        NativeNotificationPresenter.show(
            context = this,
            title = message.notification?.title ?: message.data["title"],
            body = message.notification?.body ?: message.data["body"],
            payload = message.data
        )
    }

    override fun onDeletedMessages() {
        Log.w(TAG, "Some pending push messages were deleted")
    }

    /**
     * Each reported client error is logged separately, and nothing else reacts, so failures show
     * up only in the log.
     */
    override fun onError(errors: List<RuStorePushClientException>) {
        errors.forEach { error -> Log.w(TAG, "RuStore Push error", error) }
    }

    private companion object {
        const val TAG = "ZenvoVoPush"
    }
}
