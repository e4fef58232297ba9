/*
 * Reports this installation to the site in two ways: a direct HTTPS heartbeat, or a request run
 * inside the WebView's session to link the app to the signed-in user. Both send the same JSON
 * payload, with the stored ID and secret plus app and device details. Heartbeats are throttled by
 * a timestamp kept in the identity's preferences file.
 */
package online.zenvovo.app

import android.content.Context
import android.os.Build
import android.webkit.WebView
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class InstallationReporter(private val context: Context) {
    private val identity = InstallationIdentity.get(context)
    private val preferences = context.getSharedPreferences("zenvovo_installation", Context.MODE_PRIVATE)

    fun heartbeat(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // last_report is written only after a successful post, so a failed post is retried on the
        // next call; force skips this check.
        if (!force && now - preferences.getLong("last_report", 0) < MIN_INTERVAL) return
        // The network work runs off the calling thread, and runCatching in postHeartbeat absorbs
        // its errors.
        Thread({ postHeartbeat(now) }, "site-heartbeat").start()
    }

    /** Lets the site attach the native application to the user account with its normal WebView session. */
    fun bindThroughPage(webView: WebView) {
        val body = payload("sync_user").toString()
        // Backslashes are escaped before quotes so the JSON stays intact inside the single-quoted
        // script string; the reverse order would double the quote escapes.
        webView.evaluateJavascript(
            "fetch('/api/mobile-app.php',{method:'POST',credentials:'same-origin',headers:{'Content-Type':'application/json'},body:'" +
                body.replace("\\", "\\\\").replace("'", "\\'") +
                "'}).catch(()=>{});",
            null,
        )
    }

    private fun postHeartbeat(now: Long) {
        runCatching {
            val connection = URL("https://app-site.example/api/mobile-app.php").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            try {
                connection.outputStream.use { it.write(payload("heartbeat").toString().toByteArray()) }
                // A status outside 200–299 throws, which leaves last_report unchanged.
                if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
                connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
            preferences.edit().putLong("last_report", now).apply()
        }
    }

    private fun payload(action: String): JSONObject {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return JSONObject()
            .put("action", action)
            .put("installation_id", identity.id)
            .put("installation_secret", identity.secret)
            .put("channel", context.getString(R.string.distribution_channel))
            .put("version_name", info.versionName ?: "")
            .put("version_code", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode)
            .put("android_version", Build.VERSION.RELEASE ?: "")
            .put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
    }

    companion object {
        /**
         * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val MIN_INTERVAL = 6 * 60 * 60 * 1000L
    }
}
