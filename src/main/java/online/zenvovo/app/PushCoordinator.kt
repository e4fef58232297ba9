/*
 * Obtains push tokens from Firebase and RuStore and reports progress to the web page as DOM
 * CustomEvents dispatched in the WebView. requestToken checks that at least one provider is
 * configured and that notification permission is held, and asks the activity for permission when
 * allowed. onPermissionResult continues the flow once the outcome is known. Each token is saved in
 * PushTokenStore and emitted as mv:native-push-token, and status changes go out as
 * mv:native-push-status. emitCachedToken replays stored tokens without contacting either provider.
 */
package online.zenvovo.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import ru.rustore.sdk.pushclient.RuStorePushClient

@SuppressLint("MissingPermission")
class PushCoordinator(
    private val activity: MainActivity,
    private val webView: WebView
) {
    fun requestToken(requestPermission: Boolean) {
        val configured = firebaseConfigured() ||
            activity.getString(R.string.rustore_push_project_id).isNotBlank()
        // emitStatus returns Unit, so this line emits the status and stops.
        if (!configured) return emitStatus("not_configured")

        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // When requestPermission is true, the system prompt is shown and the result arrives
            // later through onPermissionResult. Otherwise the page is told that permission is
            // required.
            if (requestPermission) {
                activity.requestNotificationPermission()
            } else {
                emitStatus("permission_required")
            }
            return
        }

        fetchToken()
    }

    fun emitCachedToken() {
        // Replays fcm first, then rustore. Providers with no stored or only a blank value are
        // skipped.
        listOf("fcm", "rustore").forEach { provider ->
            PushTokenStore.token(activity, provider)?.let { token ->
                emitToken(provider, token)
            }
        }
    }

    fun onPermissionResult(granted: Boolean) {
        if (granted) fetchToken() else emitStatus("permission_denied")
    }

    private fun fetchToken() {
        emitStatus("requesting")
        val firebaseConfigured = firebaseConfigured()
        val rustoreConfigured = activity.getString(R.string.rustore_push_project_id).isNotBlank()
        // Number of providers still expected to report back.
        var pending = listOf(
            firebaseConfigured,
            rustoreConfigured
        ).count { it }
        var ready = false

        // Each provider path reports once, on success, on failure or on a thrown exception.
        // Example: with both configured, FCM fails and RuStore succeeds, so pending goes 2 to 1 to
        // 0 with ready true, giving "ready". If both fail, the result is "unavailable".
        fun completed(success: Boolean) {
            ready = ready || success
            pending -= 1
            if (pending == 0) {
                emitStatus(if (ready) "ready" else "unavailable")
            }
        }

        if (firebaseConfigured) {
            try {
                // The messaging token is only awaited here. The value saved and emitted under fcm
                // is the Firebase installation ID.
                FirebaseMessaging.getInstance().token
                    .addOnSuccessListener {
                        FirebaseInstallations.getInstance().id
                            .addOnSuccessListener { installationId ->
                                PushTokenStore.saveToken(activity, "fcm", installationId)
                                emitToken("fcm", installationId)
                                completed(true)
                            }
                            .addOnFailureListener { error ->
                                Log.w(TAG, "FCM installation ID unavailable", error)
                                completed(false)
                            }
                    }
                    .addOnFailureListener { error ->
                        Log.w(TAG, "FCM token unavailable", error)
                        completed(false)
                    }
            } catch (throwable: Throwable) {
                Log.w(TAG, "FCM token request failed", throwable)
                completed(false)
            }
        }

        if (rustoreConfigured) {
            try {
                RuStorePushClient.getToken()
                    .addOnSuccessListener { token ->
                        PushTokenStore.saveToken(activity, "rustore", token)
                        emitToken("rustore", token)
                        completed(true)
                    }
                    .addOnFailureListener { error ->
                        Log.w(TAG, "RuStore push token unavailable", error)
                        completed(false)
                    }
            } catch (throwable: Throwable) {
                Log.w(TAG, "RuStore push request failed", throwable)
                completed(false)
            }
        }

        // Covers fetchToken reached through onPermissionResult with nothing configured. Pending
        // starts at 0 there, so completed never emits a final status.
        if (!firebaseConfigured && !rustoreConfigured) emitStatus("not_configured")
    }

    /**
     * Firebase counts as configured once any FirebaseApp exists for this context.
     */
    private fun firebaseConfigured(): Boolean =
        FirebaseApp.getApps(activity).isNotEmpty()

    private fun emitToken(provider: String, token: String) {
        val detail = JSONObject()
            .put("provider", provider)
            .put("token", token)
            .put("installation_id", PushTokenStore.installationId(activity))
            .put("app_version", activity.appVersion())
        dispatch("mv:native-push-token", detail)
    }

    private fun emitStatus(status: String) {
        val detail = JSONObject().put("status", status)
        dispatch("mv:native-push-status", detail)
    }

    /**
     * evaluateJavascript must run on the UI thread, and provider callbacks may arrive elsewhere.
     * Example: status "ready" runs window.dispatchEvent(new
     * CustomEvent("mv:native-push-status",{detail:{"status":"ready"}}));
     */
    private fun dispatch(name: String, detail: JSONObject) {
        activity.runOnUiThread {
            webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent(${JSONObject.quote(name)}," +
                    "{detail:$detail}));",
                null
            )
        }
    }

    private companion object {
        const val TAG = "ZenvoVoPush"
    }
}
