/*
 * Runs the in-app update flow for one Activity. A background check calls the server, a dialog
 * offers the release, a background thread downloads the APK and verifies its SHA-256, and the file
 * is handed to the system installer through a FileProvider URI. Private SharedPreferences carry
 * state across these steps: the last check time, whether a mandatory release is pending, and the
 * path of a downloaded APK not yet installed. When the self_update_enabled resource is false,
 * check and onResume forward to a store bridge class found by reflection instead.
 */
package online.zenvovo.app

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class UpdateCoordinator(private val activity: Activity) {
    /**
     * Keys used are checked_at, mandatory_pending and pending_apk, so state survives process
     * restarts between download and install.
     */
    private val preferences = activity.getSharedPreferences("zenvovo_updates", Context.MODE_PRIVATE)

    /**
     * Written on the check worker thread and read on the caller's thread, so it is volatile; it
     * stops a second check from starting while one is running.
     */
    @Volatile
    private var checking = false

    fun check(force: Boolean = false) {
        if (!activity.resources.getBoolean(R.bool.self_update_enabled)) {
            invokeStoreBridge("check")
            return
        }
        val now = System.currentTimeMillis()
        val mandatoryPending = preferences.getBoolean("mandatory_pending", false)
        // A forced call or a pending mandatory release skips the throttle. For example, a check
        // two hours ago with nothing mandatory pending returns here, but a pending mandatory
        // release rechecks, and so shows the dialog again, on every call.
        if (checking || (!force && !mandatoryPending && now - preferences.getLong("checked_at", 0) < CHECK_INTERVAL)) return
        checking = true
        Thread({
            runCatching {
                // longVersionCode exists only from API 28; older devices fall back to the int
                // versionCode.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode.toLong()
                }
                val endpoint = "https://app-site.example/api/mobile-app.php?action=check&channel=" + activity.getString(R.string.distribution_channel) + "&version_code=" + versionCode
                val connection = URL(endpoint).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.setRequestProperty("Accept", "application/json")
                // A non-2xx status throws inside runCatching, so checked_at is not updated and the
                // next call retries instead of waiting out the interval.
                val body = try {
                    if (connection.responseCode !in 200..299) error("HTTP " + connection.responseCode)
                    connection.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    connection.disconnect()
                }
                val data = JSONObject(body).getJSONObject("data")
                // Written only after the response body parses and contains a data object.
                preferences.edit().putLong("checked_at", now).apply()
                if (data.optBoolean("update_available")) {
                    val release = data.getJSONObject("latest")
                    // Stored before the dialog is shown, so a dismissed or killed app still treats
                    // the release as mandatory on the next check.
                    preferences.edit().putBoolean("mandatory_pending", release.optBoolean("mandatory")).apply()
                    activity.runOnUiThread { show(release) }
                } else {
                    preferences.edit().remove("mandatory_pending").apply()
                }
            }
            // Runs after both success and failure, because runCatching absorbs every exception
            // above.
            checking = false
        }, "zenvovo-update-check").start()
    }

    fun onResume() {
        if (!activity.resources.getBoolean(R.bool.self_update_enabled)) {
            invokeStoreBridge("onResume")
            return
        }
        val pendingPath = preferences.getString("pending_apk", null)
        val pending = pendingPath?.let(::File)
        // Resumes a pending install only once the file still exists and install permission is
        // granted; otherwise it falls back to a throttled check.
        if (pending?.isFile == true && activity.packageManager.canRequestPackageInstalls()) {
            install(pending)
        } else {
            check()
        }
    }

    private fun show(release: JSONObject) {
        val mandatory = release.optBoolean("mandatory")
        val dialog = AlertDialog.Builder(activity)
            .setTitle("Доступна версия " + release.optString("version_name"))
            .setMessage(release.optString("release_notes").ifBlank { "Исправления и улучшения приложения." })
            .setPositiveButton("Обновить") { _, _ -> download(release) }
        // A mandatory release gets no Later button and cannot be cancelled, so Update is the only
        // way out of the dialog.
        if (!mandatory) dialog.setNegativeButton("Позже", null)
        dialog.setCancelable(!mandatory)
        dialog.show()
    }

    private fun download(release: JSONObject) {
        val progress = ProgressDialog(activity).apply {
            setTitle("Скачиваем обновление")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            setCancelable(false)
            show()
        }
        Thread({
            runCatching {
                // For example, a download_url of /files/app.apk gets ?origin=updater, while
                // /get?id=5 gets &origin=updater.
                val separator = if (release.getString("download_url").contains('?')) '&' else '?'
                val endpoint = "https://app-site.example" + release.getString("download_url") + separator + "origin=updater"
                val connection = URL(endpoint).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 60000
                connection.setRequestProperty("Accept", "application/vnd.android.package-archive")
                if (connection.responseCode !in 200..299) error("HTTP " + connection.responseCode)
                // Only the media type before any parameters is compared, so a value such as
                // application/vnd.android.package-archive; charset=binary still passes.
                if (connection.contentType?.substringBefore(';') != "application/vnd.android.package-archive") error("Сервер вернул неверный тип файла")
                val total = connection.contentLengthLong
                val directory = File(activity.cacheDir, "updates")
                directory.mkdirs()
                // The name depends only on version_code, so a repeat download of the same release
                // overwrites the earlier file.
                val target = File(directory, "ZenvoVo-" + release.getInt("version_code") + ".apk")
                connection.inputStream.use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(65536)
                        var written = 0L
                        while (true) {
                            val count = input.read(buffer)
                            if (count <= 0) break
                            output.write(buffer, 0, count)
                            written += count
                            // Progress is updated only when the length is known. If the length is
                            // -1, the bar stays at 0. For example, 30 MB of 120 MB gives 25.
                            if (total > 0) activity.runOnUiThread { progress.progress = (written * 100 / total).toInt() }
                        }
                    }
                }
                connection.disconnect()
                // The hex comparison ignores case. A mismatching file is deleted before the error,
                // so it is never recorded as pending.
                if (!sha256(target).equals(release.getString("sha256"), true)) {
                    target.delete()
                    error("Контрольная сумма файла не совпала")
                }
                // Saved before install so that onResume can retry if install permission is still
                // missing.
                preferences.edit().putString("pending_apk", target.absolutePath).apply()
                activity.runOnUiThread { progress.dismiss(); install(target) }
            }.onFailure { error ->
                activity.runOnUiThread {
                    // Every failure, whether HTTP, content type, I/O or checksum, closes the
                    // progress dialog and shows the exception message.
                    progress.dismiss()
                    AlertDialog.Builder(activity)
                        .setTitle("Не удалось обновить")
                        .setMessage(error.message ?: "Повторите попытку позже")
                        .setPositiveButton("Понятно", null)
                        .show()
                }
            }
        }, "zenvovo-update-download").start()
    }

    private fun install(file: File) {
        // Without permission, the user is sent to settings. pending_apk stays set, so onResume
        // installs the file once they come back with permission granted.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle("Разрешите установку")
                .setMessage("Android попросит разрешить установку обновлений из приложения «Море Вкуса». После разрешения вернитесь и нажмите «Обновить» ещё раз.")
                .setPositiveButton("Открыть настройки") { _, _ ->
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.packageName)))
                }
                .setNegativeButton("Отмена", null)
                .show()
            return
        }
        // Both keys are cleared before the installer starts, so the mandatory prompt does not
        // reappear while the user is installing.
        preferences.edit().remove("pending_apk").remove("mandatory_pending").apply()
        // FileProvider throws unless a provider with this authority is registered and its paths
        // cover the cache updates directory.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".updates", file)
        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    // The store bridge is looked up by name so builds without it still work; failures are ignored.
    private fun invokeStoreBridge(method: String) {
        runCatching {
            val type = Class.forName("online.zenvovo.app.RuStoreUpdateBridge")
            val instance = type.getConstructor(Activity::class.java).newInstance(activity)
            // A new bridge instance is built on each call, and a public no-argument method with
            // the given name is invoked on it.
            type.getMethod(method).invoke(instance)
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count <= 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * The interval is in milliseconds: 21,600,000 ms is 6 hours between unforced checks.
         */
        private const val CHECK_INTERVAL = 21_600_000L
    }
}
