// Stand-in for the site's API, which can't be had here: HTTPS on 127.0.0.1:443, the address that the
// tests' hosts file (stubs/site/hosts) gives app-site.example. Its certificate is the key entry of
// stubs/site/site.p12, the trust store named in surefire's argLine.
package site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Starts serving HTTPS on construction and routes each request through handle, which reads the
 * shared release and failing fields on every call, so tests may change them while it runs.
 * Heartbeat and sync_user posts are stored in posts. A check request reports the release only when
 * its version code exceeds the version_code query value (0 if absent or unparsable), giving the
 * file's SHA-256. The download URL's path and query return the release bytes. close stops serving
 * at once.
 */
class SiteStandIn : AutoCloseable {
    class Release(
        val file: ByteArray,
        val versionName: String,
        val versionCode: Int,
        val downloadUrl: String,
        val mandatory: Boolean = false,
        val releaseNotes: String = "",
        val contentType: String = APK_TYPE,
    )

    /** The JSON bodies posted to the API, in the order they came. */
    val posts = CopyOnWriteArrayList<JSONObject>()

    @Volatile
    var release: Release? = null

    /** When set, every request is answered with 500. */
    @Volatile
    var failing = false

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/") { exchange -> exchange.use(::handle) }
        start()
    }

    private fun handle(exchange: HttpExchange) {
        if (failing) return respond(exchange, 500, JSON_TYPE, "{\"error\":\"failing\"}".toByteArray())
        val uri = exchange.requestURI
        val query = uri.query.orEmpty().split('&')
        val release = release
        val download = release?.let { URI(it.downloadUrl) }
        when {
            uri.path == API_PATH && exchange.requestMethod == "POST" -> {
                val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                if (body.optString("action") !in setOf("heartbeat", "sync_user")) {
                    return respond(exchange, 400, JSON_TYPE, "{\"error\":\"unknown action\"}".toByteArray())
                }
                posts += body
                respond(exchange, 200, JSON_TYPE, "{\"ok\":true}".toByteArray())
            }
            uri.path == API_PATH && "action=check" in query -> {
                val installed = query.firstOrNull { it.startsWith("version_code=") }?.substringAfter('=')?.toLongOrNull() ?: 0
                val data = JSONObject().put("update_available", false)
                if (release != null && release.versionCode > installed) {
                    data.put("update_available", true).put(
                        "latest",
                        JSONObject()
                            .put("version_name", release.versionName)
                            .put("version_code", release.versionCode)
                            .put("mandatory", release.mandatory)
                            .put("release_notes", release.releaseNotes)
                            .put("download_url", release.downloadUrl)
                            .put("sha256", sha256(release.file)),
                    )
                }
                respond(exchange, 200, JSON_TYPE, JSONObject().put("data", data).toString().toByteArray())
            }
            download != null && uri.path == download.path && query.containsAll(download.query?.split('&').orEmpty()) ->
                respond(exchange, 200, release.contentType, release.file)
            else -> respond(exchange, 404, JSON_TYPE, "{\"error\":\"not found\"}".toByteArray())
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        // No kept-alive connection outlives this server into the next test's.
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() = server.stop(0)

    companion object {
        const val APK_TYPE = "application/vnd.android.package-archive"
        private const val JSON_TYPE = "application/json"
        private const val API_PATH = "/api/mobile-app.php"

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        private fun sslContext(): SSLContext {
            val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12")
            File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keyStore.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, password)
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }
    }
}
