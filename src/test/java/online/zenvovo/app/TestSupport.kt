package online.zenvovo.app

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the WebView is given, where Robolectric's own shadow keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    /** The page events dispatched so far, as (name, detail). */
    fun events(): List<Pair<String, JSONObject>> = scripts.mapNotNull { script ->
        EVENT.find(script)?.let { it.groupValues[1] to JSONObject(it.groupValues[2]) }
    }

    private companion object {
        val EVENT = Regex("""^window\.dispatchEvent\(new CustomEvent\("([^"]+)",\{detail:(.*)\}\)\);$""")
    }
}

/** Waits for the app's background threads of that name, then runs what they posted to the main thread. */
fun awaitThreads(name: String) {
    Thread.getAllStackTraces().keys.filter { it.name == name }.forEach { it.join(10_000) }
    idleMain()
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
