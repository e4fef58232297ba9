/*
 * Runs MainActivity against the SiteStandIn site and checks what the app sends and shows on each
 * resume. A resume posts a heartbeat with the installation's id and secret at most once in six
 * hours, unless it is forced or the last one failed. It also checks the site for a release: a
 * newer one is offered in a dialog and downloaded on acceptance. The download is checked against
 * the announced checksum and content type, then handed to the package installer through a
 * FileProvider URI. Tests join the named background threads and idle the main looper before
 * asserting.
 */
package online.zenvovo.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import site.SiteStandIn
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SiteApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = SiteStandIn()
    /**
     * These are the preference files holding the installation identity and the update state.
     */
    private val installation = app.getSharedPreferences("zenvovo_installation", Context.MODE_PRIVATE)
    private val updates = app.getSharedPreferences("zenvovo_updates", Context.MODE_PRIVATE)
    private val apk = "release 2.0".toByteArray()

    @After
    fun stopSite() {
        site.close()
        // FileProvider keeps its roots for the process, but each test has its own cache directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @Test
    fun resumeSendsHeartbeatAtMostEverySixHoursUnlessForced() {
        // setup() resumes the activity once, and that first resume sends the heartbeat.
        val controller = start()
        val heartbeat = site.posts.single()
        val identity = InstallationIdentity.get(app)
        assertEquals("heartbeat", heartbeat.getString("action"))
        assertEquals(identity.id, heartbeat.getString("installation_id"))
        assertEquals(identity.secret, heartbeat.getString("installation_secret"))
        assertEquals("site", heartbeat.getString("channel"))
        assertEquals("1.0", heartbeat.getString("version_name"))
        assertEquals(1, heartbeat.getInt("version_code"))

        // A second resume within six hours sends nothing, while force = true sends regardless.
        resume(controller)
        assertEquals(1, site.posts.size)
        InstallationReporter(app).heartbeat(force = true)
        awaitThreads("site-heartbeat")
        assertEquals(2, site.posts.size)
    }

    @Test
    fun failedHeartbeatIsSentAgainOnTheNextResume() {
        site.failing = true
        val controller = start()
        // A failed post leaves last_report at 0, so the next resume sends the heartbeat again.
        assertEquals(0L, installation.getLong("last_report", 0))
        site.failing = false
        resume(controller)
        assertEquals("heartbeat", site.posts.single().getString("action"))
        assertNotEquals(0L, installation.getLong("last_report", 0))
    }

    @Test
    fun installationIdentityIsKeptAndRenewedWhenHalfMissing() {
        val first = InstallationIdentity.get(app)
        assertEquals(first, InstallationIdentity.get(app))
        assertEquals(44, first.secret.length)
        // A blank secret counts as missing, and then both the id and the secret are made anew.
        installation.edit().putString("secret", " ").commit()
        val renewed = InstallationIdentity.get(app)
        assertNotEquals(first.id, renewed.id)
        assertNotEquals(first.secret, renewed.secret)
    }

    @Test
    fun newerReleaseIsDownloadedCheckedAndHandedToTheInstaller() {
        // Version code 2 is newer than the installed 1, so the check offers this release.
        site.release = SiteStandIn.Release(apk, "2.0", 2, "/downloads/app.apk?v=2", releaseNotes = "Новый каталог")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        start()
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Доступна версия 2.0", shadowOf(offer).title)
        assertEquals("Новый каталог", shadowOf(offer).message)

        accept(offer)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The file is named after the release's version code and shared through the app's
        // FileProvider authority, which lets the installer read it.
        assertEquals("content://online.zenvovo.app.updates/updates/ZenvoVo-2.apk", installer.dataString)
        assertEquals(SiteStandIn.APK_TYPE, installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.contentEquals(File(app.cacheDir, "updates/ZenvoVo-2.apk").readBytes()))
        // Once the installer has the file, no pending update is recorded.
        assertFalse(updates.contains("pending_apk"))
        assertFalse(updates.contains("mandatory_pending"))
    }

    @Test
    fun downloadThatFailsItsChecksIsDroppedWithAnError() {
        site.release = SiteStandIn.Release(apk, "2.0", 2, "/downloads/app.apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val controller = start()
        // The file behind the link changes after the check announced its checksum.
        site.release = SiteStandIn.Release("tampered".toByteArray(), "2.0", 2, "/downloads/app.apk")
        // The downloaded bytes no longer match the checksum from the check, so the file is deleted
        // and an error is shown.
        accept(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Контрольная сумма файла не совпала", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(File(app.cacheDir, "updates/ZenvoVo-2.apk").exists())

        // Correct bytes served as text/html are rejected on the content type alone.
        site.release = SiteStandIn.Release(apk, "2.0", 2, "/downloads/app.apk", contentType = "text/html")
        // Clearing checked_at lets the next resume check the site again.
        updates.edit().remove("checked_at").commit()
        resume(controller)
        accept(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Сервер вернул неверный тип файла", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun withoutInstallPermissionTheKeptFileIsInstalledOnReturn() {
        site.release = SiteStandIn.Release(apk, "2.0", 2, "/downloads/app.apk")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val controller = start()
        accept(ShadowAlertDialog.getLatestAlertDialog())
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Разрешите установку", shadowOf(ask).title)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // With no release on the site, the file kept from the earlier download is still installed
        // once the permission is granted and the app resumes.
        site.release = null
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        resume(controller)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("content://online.zenvovo.app.updates/updates/ZenvoVo-2.apk", installer.dataString)
    }

    @Test
    fun mandatoryReleaseCannotBePutOffAndIsOfferedAgainUntilInstalled() {
        site.release = SiteStandIn.Release(apk, "3.0", 3, "/downloads/app.apk", mandatory = true)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val controller = start()
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        // A mandatory offer has no negative button and cannot be dismissed.
        assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(offer).isCancelable)

        // While the release is not installed, each resume shows the offer again.
        resume(controller)
        assertEquals(2, ShadowDialog.getShownDialogs().size)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        accept(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        val shown = ShadowDialog.getShownDialogs().size
        // Once the installer has started, resuming shows no further offer.
        resume(controller)
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun noNewerReleaseShowsNothing() {
        site.release = SiteStandIn.Release(apk, "1.0", 1, "/downloads/app.apk")
        start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // checked_at is written even when nothing newer is found.
        assertTrue(updates.contains("checked_at"))
    }

    /**
     * setup() runs onResume, so start waits for the heartbeat and update-check threads it
     * launches.
     */
    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { awaitSite() }

    private fun resume(controller: ActivityController<MainActivity>) {
        controller.pause().resume()
        awaitSite()
    }

    private fun accept(offer: AlertDialog) {
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        // The download runs on its own thread after the click's posted work runs, so the test
        // waits for both.
        awaitThreads("zenvovo-update-download")
    }

    private fun awaitSite() {
        awaitThreads("site-heartbeat")
        awaitThreads("zenvovo-update-check")
    }
}
