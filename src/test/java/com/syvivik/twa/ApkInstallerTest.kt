package com.syvivik.twa

import android.content.Intent
import android.provider.Settings
import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** installApk through the bridge against a local update server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class ApkInstallerTest {

    private val server = MockWebServer()
    private val apk = ByteArray(100_000) { it.toByte() }
    private val apkMd5 = MessageDigest.getInstance("MD5").digest(apk).joinToString("") { "%02X".format(it) }
    private lateinit var app: MainActivity

    @Before
    fun setUp() {
        server.start()
        app = startApp()
        shadowOf(app).clearNextStartedActivities()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun install(md5: String?, response: MockResponse = MockResponse().setBody(Buffer().write(apk))): Intent? {
        server.enqueue(response)
        val before = app.pageScripts.size
        app.bridge.installApk(server.url("/app.apk").toString(), md5)
        var started: Intent? = null
        waitFor("the installer or an error") {
            started = shadowOf(app).nextStartedActivity
            started != null || app.pageScripts.drop(before).any { "onApkDownloadError" in it }
        }
        return started
    }

    private fun downloaded() = File(app.cacheDir, "apk/update.apk")

    @Test
    fun aVerifiedDownloadStartsTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val intent = install(apkMd5)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.syvivik.twa.fileprovider/apk/update.apk", intent.dataString)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(downloaded().readBytes().contentEquals(apk))
        assertEquals("window.__nativePlayerEvents.onApkDownloadProgress(100)", app.pageScripts.last())
    }

    @Test
    fun withoutTheInstallPermissionTheSettingOpensInstead() {
        val intent = install("null")!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        assertEquals("package:com.syvivik.twa", intent.dataString)
    }

    @Test
    fun aWrongMd5OrAnHttpErrorIsReportedAndInstallsNothing() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertNull(install("0123456789abcdef0123456789abcdef"))
        assertEquals("window.__nativePlayerEvents.onApkDownloadError(\"MD5 校验失败\")", app.pageScripts.last())
        assertFalse(downloaded().exists())

        assertNull(install(null, MockResponse().setResponseCode(500)))
        assertEquals("window.__nativePlayerEvents.onApkDownloadError(\"下载失败 (500)\")", app.pageScripts.last())
        assertFalse(downloaded().exists())
    }
}
