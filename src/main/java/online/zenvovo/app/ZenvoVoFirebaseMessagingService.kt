/*
 * Handles Firebase Cloud Messaging events: new tokens replace the stored fcm entry, and each
 * incoming message is shown through NativeNotificationPresenter. Title and body come from the
 * notification block first, then from the data keys title and body. The full data map is passed as
 * the payload, from which url, notification_id and badge are read.
 */
package online.zenvovo.app

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class ZenvoVoFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Overwrites the stored "fcm" entry, so only the latest token is kept.
     */
    override fun onNewToken(token: String) {
        PushTokenStore.saveToken(this, "fcm", token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "FCM push received: ${message.messageId}")
        NativeNotificationPresenter.show(
            context = this,
            title = message.notification?.title ?: message.data["title"],
            body = message.notification?.body ?: message.data["body"],
            payload = message.data
        )
    }

    override fun onDeletedMessages() {
        Log.w(TAG, "Some pending FCM messages were deleted")
    }

    private companion object {
        const val TAG = "ZenvoVoPush"
    }
}
