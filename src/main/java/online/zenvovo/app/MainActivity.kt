/*
 * Shows the site in a full-screen WebView and connects it to the app's native parts. onCreate
 * builds the navigator, update coordinator and installation reporter first, then the WebView with
 * its JavaScript bridge and push coordinator, and loads the launching intent's "url" extra or
 * AppConfig.SITE_URL; a later intent with "url" loads that link into the same page. SiteClient
 * keeps links on the allowed host inside and hands the rest to the navigator. After each finished
 * page it replays the cached push token and binds the installation, and it turns main-frame
 * failures into a retry dialog. Each resume goes to the update coordinator and sends a heartbeat.
 */
package online.zenvovo.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.http.SslError
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var navigator: ExternalNavigator
    private lateinit var pushCoordinator: PushCoordinator
    private lateinit var updateCoordinator: UpdateCoordinator
    private lateinit var installationReporter: InstallationReporter

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navigator = ExternalNavigator(this)
        // These two are created before the WebView because onResume calls both, so on a phone
        // where the WebView fails they still exist and onResume does not throw.
        updateCoordinator = UpdateCoordinator(this)
        installationReporter = InstallationReporter(this)
        // A phone without a WebView throws here; the activity then shows only the error text.
        webView = runCatching { WebView(this) }.getOrElse {
            setContentView(TextView(this).apply { setText(R.string.startup_error_message) })
            return
        }
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        pushCoordinator = PushCoordinator(this, webView)
        // The page reaches this object as window.ZenvoVoBridge, and the tests look it up by the
        // same name.
        webView.addJavascriptInterface(ZenvoVoBridge(this, navigator, pushCoordinator), "ZenvoVoBridge")
        webView.webViewClient = SiteClient()
        setContentView(webView)
        // Notifications put only site links in "url".
        webView.loadUrl(intent.getStringExtra("url") ?: AppConfig.SITE_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Before the WebView exists, or when the intent has no "url" extra, the current page stays
        // as it is.
        if (::webView.isInitialized) intent.getStringExtra("url")?.let(webView::loadUrl)
    }

    override fun onResume() {
        super.onResume()
        updateCoordinator.onResume()
        installationReporter.heartbeat()
    }

    fun requestNotificationPermission() {
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST) {
            // A cancelled request can return an empty array, and firstOrNull then gives null,
            // which counts as denied.
            pushCoordinator.onPermissionResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    fun appVersion(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    private fun showLoadError(message: Int) {
        AlertDialog.Builder(this)
            .setTitle(R.string.load_error_title)
            .setMessage(message)
            .setPositiveButton(R.string.retry) { _, _ -> webView.reload() }
            .show()
    }

    private inner class SiteClient : WebViewClient() {
        // Site links stay in the WebView; every other link goes to the navigator, which drops the
        // schemes it does not handle.
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (request.url.host == AppConfig.ALLOWED_HOST) return false
            navigator.open(request.url.toString())
            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // This runs after every finished page, reloads included, so the page gets the token
            // again each time.
            pushCoordinator.emitCachedToken()
            installationReporter.bindThroughPage(view)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            // DNS, connection and timeout failures read as offline, and any other code gets the
            // general load error.
            val offline = error.errorCode in setOf(ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT)
            showLoadError(if (offline) R.string.offline_message else R.string.load_error_message)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            if (request.isForMainFrame) showLoadError(R.string.http_error)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The load is always cancelled, so a certificate error can never be passed.
            handler.cancel()
            showLoadError(R.string.secure_connection_error)
        }
    }

    private companion object {
        const val NOTIFICATION_PERMISSION_REQUEST = 1
    }
}
