// Stand-in for Firebase's push message.
package com.google.firebase.messaging

class RemoteMessage(
    val messageId: String?,
    val notification: Notification?,
    val data: Map<String, String>
) {
    class Notification(val title: String?, val body: String?)
}
