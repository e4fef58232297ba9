/*
 * Builds and posts a system notification for an incoming push message that opens MainActivity when
 * tapped. It returns without posting on Android 13 and later if notification permission is not
 * granted. Only a url under the site prefix is passed to the activity as an extra. Both the
 * PendingIntent request code and the notification id come from the hash of the payload's
 * notification_id, so a message that repeats an id replaces the earlier notification.
 */
package online.zenvovo.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NativeNotificationPresenter {
    fun show(
        context: Context,
        title: String?,
        body: String?,
        payload: Map<String, String>
    ) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        // CLEAR_TOP together with SINGLE_TOP hands the intent to an existing MainActivity on top
        // of the task instead of stacking a second one.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Only links into the site itself are forwarded to the activity.
            payload["url"]
                ?.takeIf { it.startsWith("https://app-site.example/") }
                ?.let { putExtra("url", it) }
        }
        // Without a notification_id, the current time in milliseconds is used, so such messages
        // normally get separate notifications. Different strings can still hash to the same int.
        val notificationId = payload["notification_id"] ?: System.currentTimeMillis().toString()
        // Because the request code matches the notification id, FLAG_UPDATE_CURRENT replaces the
        // extras of an earlier intent with the same id, so the newest url wins.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId.hashCode(),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification =
            NotificationCompat.Builder(context, context.getString(R.string.push_channel_id))
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(context.getColor(R.color.brand_wine))
                .setContentTitle(title?.takeIf { it.isNotBlank() } ?: context.getString(R.string.app_name))
                .setContentText(body.orEmpty())
                .setStyle(NotificationCompat.BigTextStyle().bigText(body.orEmpty()))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .apply {
                    // The count is set only for a positive integer: "3" sets 3, while "0", "-2" or
                    // "abc" leave it unset.
                    payload["badge"]
                        ?.toIntOrNull()
                        ?.takeIf { it > 0 }
                        ?.let(::setNumber)
                }
                .build()

        NotificationManagerCompat.from(context).notify(notificationId.hashCode(), notification)
    }
}
