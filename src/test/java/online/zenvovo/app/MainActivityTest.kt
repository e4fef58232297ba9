/*
 * Runs MainActivity under Robolectric with RecordingWebView as the WebView's shadow, so every
 * script the activity evaluates is kept and its dispatched events can be read back. Each test gets
 * a freshly set-up activity and reaches its SiteClient and ZenvoVoBridge through that shadow, then
 * calls them directly. The tests cover link routing, load error dialogs, opening and sharing
 * through the bridge, the push token request with and without notification permission, and the
 * replay of stored tokens when a page finishes.
 */
package online.zenvovo.app

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setup() runs onCreate through onResume, so the launch load and the bridge exist before any
     * test body.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = shadowOf(activity).contentView as WebView
    private val page = Shadow.extract<RecordingWebView>(webView)
    /**
     * The client and the bridge are the very objects MainActivity registered, so calling them here
     * drives the activity's own code.
     */
    private val client: WebViewClient = page.webViewClient
    private val bridge = page.getJavascriptInterface("ZenvoVoBridge") as ZenvoVoBridge

    @Test
    fun startsOnTheSiteAndKeepsOnlySiteLinksInside() {
        // The zenvovo_push channel already exists after setup, with its name and description taken
        // from the app's strings.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel("zenvovo_push")
        assertEquals(app.getString(R.string.push_channel_name), channel.name)
        assertEquals(app.getString(R.string.push_channel_description), channel.description)
        assertEquals(AppConfig.SITE_URL, page.lastLoadedUrl)

        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app-site.example/catalog/")))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/route")))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://maps.example/route", opened.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://open#Intent;end")))
        client.shouldOverrideUrlLoading(webView, request(""))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun failedPageLoadShowsItsKindOfErrorAndRetries() {
        // ERROR_HOST_LOOKUP is one of the three offline codes, while ERROR_UNKNOWN below falls to
        // the general message.
        client.onReceivedError(webView, request(AppConfig.SITE_URL), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(app.getString(R.string.offline_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        client.onReceivedError(webView, request(AppConfig.SITE_URL), error(WebViewClient.ERROR_UNKNOWN))
        assertEquals(app.getString(R.string.load_error_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        client.onReceivedHttpError(webView, request(AppConfig.SITE_URL), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null))
        assertEquals(app.getString(R.string.http_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        var cancelled = false
        // Overriding cancel() records that the client refused the certificate instead of
        // proceeding.
        val handler = object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate("CN=other", "CN=other", Date(), Date()), AppConfig.SITE_URL))
        assertTrue(cancelled)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.load_error_title), shadowOf(dialog).title)
        assertEquals(app.getString(R.string.secure_connection_error), shadowOf(dialog).message)

        // Retry calls reload() once, and idleMain runs what the click posted to the main looper
        // before the count is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(1, page.reloadInvocations)

        // A failed image or script leaves the page as it is.
        client.onReceivedError(webView, request("https://app-site.example/logo.png", mainFrame = false), error(WebViewClient.ERROR_CONNECT))
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun bridgeOpensAndSharesOrFallsBackToToastAndClipboard() {
        bridge.openExternal("tel:+79990001122")
        assertEquals("tel:+79990001122", shadowOf(app).nextStartedActivity.dataString)

        // The 250-character title is cut to a 200-character subject, and the text is trimmed and
        // joined to the URL with a newline.
        bridge.share("Т".repeat(250), " Сырная тарелка ", "https://app-site.example/p/1")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Сырная тарелка\nhttps://app-site.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(200, send.getStringExtra(Intent.EXTRA_SUBJECT)!!.length)

        // A blank text with an empty URL leaves nothing to share, so no chooser starts.
        bridge.share("Заголовок", " ", "")
        assertNull(shadowOf(app).nextStartedActivity)

        // With checkActivities on, Robolectric fails any start that no activity can handle. The
        // bridge then falls back to a toast and, for sharing, to the clipboard.
        shadowOf(app).checkActivities(true)
        bridge.openExternal("mailto:shop@app-site.example")
        assertEquals(app.getString(R.string.external_app_missing), ShadowToast.getTextOfLatestToast())
        bridge.share("Заголовок", "", "https://app-site.example/p/2")
        assertEquals(app.getString(R.string.share_copied), ShadowToast.getTextOfLatestToast())
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("https://app-site.example/p/2", clip.getItemAt(0).text)
    }

    @Test
    fun pushTokenRequestReportsEachProvidersTokenThenReady() {
        // Joins any zenvovo-push-init thread still running, so its setup is finished before the
        // token request.
        awaitThreads("zenvovo-push-init")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With permission granted and false passed, no prompt is needed. The statuses go from
        // requesting to ready, with one token event per provider before ready.
        bridge.requestPushToken(false)
        idleMain()

        val events = page.events()
        val statuses = events.filter { it.first == "mv:native-push-status" }.map { it.second.getString("status") }
        assertEquals(listOf("requesting", "ready"), statuses)
        assertEquals("ready", events.last().second.optString("status"))
        val tokens = events.filter { it.first == "mv:native-push-token" }.associateBy { it.second.getString("provider") }
        assertEquals(setOf("fcm", "rustore"), tokens.keys)
        for ((provider, event) in tokens) {
            // Each token event carries the token stored for its provider, the installation id and
            // the version name.
            assertEquals(PushTokenStore.token(app, provider), event.second.getString("token"))
            assertEquals(InstallationIdentity.get(app).id, event.second.getString("installation_id"))
            assertEquals("1.0", event.second.getString("app_version"))
        }
    }

    @Test
    fun pushTokenRequestWithoutPermissionAsksOrReports() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge.requestPushToken(false)
        assertEquals("permission_required", page.events().last().second.getString("status"))

        // With true the activity requests POST_NOTIFICATIONS. The test answers the request by hand
        // with a denial, which the bridge reports as permission_denied.
        bridge.requestPushToken(true)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("permission_denied", page.events().last().second.getString("status"))
    }

    @Test
    fun pageLoadReplaysStoredTokensFcmFirstAndBindsTheUser() {
        // rustore is saved first, yet the replay sends fcm first, so the order comes from the code
        // and not from the saves.
        PushTokenStore.saveToken(app, "rustore", "rustore-token")
        PushTokenStore.saveToken(app, "fcm", "fcm-token")
        client.onPageFinished(webView, AppConfig.SITE_URL)

        assertEquals(listOf("fcm-token", "rustore-token"), page.events().map { it.second.getString("token") })
        // After the token events, the last script is the fetch that binds this installation
        // through the page.
        val fetch = page.scripts.last()
        assertTrue(fetch.startsWith("fetch('/api/mobile-app.php'"))
        assertTrue(fetch.contains("\"action\":\"sync_user\""))
        assertTrue(fetch.contains("\"installation_id\":\"${InstallationIdentity.get(app).id}\""))
    }

    /**
     * Builds a minimal GET request for the client callbacks, and mainFrame = false stands for an
     * image or script.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Builds a WebResourceError carrying the given code, for onReceivedError.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }
}
