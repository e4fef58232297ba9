/*
 * Exposes methods to JavaScript running in the WebView. These calls arrive on a WebView background
 * thread, so each action that touches the activity, the navigator or the push flow is posted with
 * runOnUiThread. appVersion returns its value directly to the caller.
 */
package online.zenvovo.app

import android.webkit.JavascriptInterface

class ZenvoVoBridge(
    private val activity: MainActivity,
    private val navigator: ExternalNavigator,
    private val pushCoordinator: PushCoordinator
) {
    @JavascriptInterface
    @Suppress("unused")
    fun openExternal(url: String) {
        activity.runOnUiThread { navigator.open(url) }
    }

    @JavascriptInterface
    @Suppress("unused")
    fun share(title: String, text: String, url: String) {
        activity.runOnUiThread { navigator.share(title, text, url) }
    }

    @JavascriptInterface
    @Suppress("unused")
    fun appVersion(): String = activity.appVersion()

    @JavascriptInterface
    @Suppress("unused")
    fun requestPushToken(requestPermission: Boolean) {
        activity.runOnUiThread { pushCoordinator.requestToken(requestPermission) }
    }
}
