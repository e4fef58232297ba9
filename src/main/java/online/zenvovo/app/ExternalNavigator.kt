/*
 * Hands links and share requests from the app to other Android apps. open only passes on web, mail
 * and phone links, and shows a notice when no app can view them. share builds a plain-text message
 * and copies it to the clipboard when no share target exists.
 */
package online.zenvovo.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

class ExternalNavigator(private val activity: Activity) {
    fun open(rawUrl: String) {
        val uri = runCatching { Uri.parse(rawUrl.trim()) }.getOrNull() ?: return
        val scheme = uri.scheme?.lowercase()
        // A link with no scheme gives null, which is not in the set, so relative links are dropped
        // silently.
        if (scheme !in setOf("https", "http", "mailto", "tel")) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.external_app_missing, Toast.LENGTH_LONG).show()
        }
    }

    fun share(title: String, text: String, url: String) {
        // Blank parts are dropped: text " hi " with url "" gives body "hi", with no trailing
        // newline.
        val body = listOf(text.trim(), url.trim()).filter { it.isNotEmpty() }.joinToString("\n")
        if (body.isEmpty()) return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The subject is capped at 200 characters, and the clipboard label below uses the same
            // cap.
            putExtra(Intent.EXTRA_SUBJECT, title.take(200))
            putExtra(Intent.EXTRA_TEXT, body)
        }
        try {
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_via)))
        } catch (e: ActivityNotFoundException) {
            // No app can handle the share, so fall back to the clipboard.
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(title.take(200), body))
            Toast.makeText(activity, R.string.share_copied, Toast.LENGTH_LONG).show()
        }
    }
}
