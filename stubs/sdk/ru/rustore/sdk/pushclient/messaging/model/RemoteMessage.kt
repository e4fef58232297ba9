// Stand-in for the RuStore push SDK's message.
package ru.rustore.sdk.pushclient.messaging.model

class RemoteMessage(
    val messageId: String?,
    val notification: Notification?,
    val data: Map<String, String>
) {
    class Notification(val title: String?, val body: String?)
}
