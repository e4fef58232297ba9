/*
 * Checks both push services under Robolectric. A message from either becomes a notification whose
 * title, text and badge come from its notification part or its data map. The notification's tap
 * intent carries a "url" extra only for site links, which MainActivity loads whether it starts
 * fresh or is already running. New tokens from either service are stored under that provider's
 * name.
 */
package online.zenvovo.app

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.firebase.messaging.RemoteMessage as FirebaseMessage
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage as RuStoreMessage

@RunWith(RobolectricTestRunner::class)
class PushMessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun firebasePushPostsNotificationThatOpensItsSiteLink() {
        val service = Robolectric.setupService(ZenvoVoFirebaseMessagingService::class.java)
        // This is a data-only message: the title, body, badge, id and link all come from the data
        // map.
        val data = mapOf("title" to "Скидки недели", "body" to "Сыры −20%", "badge" to "3", "notification_id" to "sale", "url" to "https://app-site.example/sale/")
        service.onMessageReceived(FirebaseMessage("m1", null, data))

        val shown = notifications.allNotifications.single()
        assertEquals("Скидки недели", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Сыры −20%", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(3, shown.number)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Delivering the saved intent to a running activity goes through onNewIntent, which loads
        // the link.
        controller.newIntent(shadowOf(shown.contentIntent).savedIntent)
        val webView = shadowOf(controller.get()).contentView as WebView
        assertEquals("https://app-site.example/sale/", shadowOf(webView).lastLoadedUrl)

        // The same notification_id replaces the earlier one; a blank title gives the app's name, and
        // a badge of 0 is no badge.
        service.onMessageReceived(FirebaseMessage("m2", FirebaseMessage.Notification(" ", "Ещё"), data + ("badge" to "0")))
        val replaced = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.app_name), replaced.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(0, replaced.number)
    }

    @Test
    fun ruStorePushOpensItsSiteLinkAndPassesOnNoOutsideLink() {
        val service = Robolectric.setupService(ZenvoVoRuStoreMessagingService::class.java)
        service.onMessageReceived(RuStoreMessage("r1", RuStoreMessage.Notification("Заказ готов", "Заберите сегодня"), mapOf("notification_id" to "order", "url" to "https://app-site.example/orders/7")))
        // A badge that is not a number counts as 0. A link off the site host gives the tap intent
        // no "url" extra, even though the link's path contains the host name.
        service.onMessageReceived(RuStoreMessage("r2", null, mapOf("title" to "Акция", "badge" to "много", "url" to "https://phishing.example/app-site.example/")))

        val shown = notifications.allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals(0, shown.getValue("Акция").number)
        assertFalse(shadowOf(shown.getValue("Акция").contentIntent).savedIntent.hasExtra("url"))
        val launch = shadowOf(shown.getValue("Заказ готов").contentIntent).savedIntent
        // Here the intent starts a new activity, so onCreate reads "url" instead of onNewIntent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("https://app-site.example/orders/7", shadowOf(shadowOf(activity).contentView as WebView).lastLoadedUrl)
    }

    @Test
    fun newTokensFromEitherServiceAreStored() {
        // Each service stores its token under its own provider key, fcm or rustore, which
        // PushTokenStore.token reads back.
        Robolectric.setupService(ZenvoVoFirebaseMessagingService::class.java).onNewToken("fid-2")
        Robolectric.setupService(ZenvoVoRuStoreMessagingService::class.java).onNewToken("rustore-2")
        assertEquals("fid-2", PushTokenStore.token(app, "fcm"))
        assertEquals("rustore-2", PushTokenStore.token(app, "rustore"))
    }
}
