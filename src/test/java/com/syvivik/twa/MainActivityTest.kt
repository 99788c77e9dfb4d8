package com.syvivik.twa

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import android.view.WindowInsets
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "error $code"
    }

    private fun MainActivity.splashVisibility() = findViewById<View>(R.id.splashOverlay).visibility

    @Test
    fun startLoadsTheDefaultSiteAndHoldsTheSplashUntil3sAfterAnEarlyPageFinish() {
        val app = startApp()
        assertEquals("https://app.example", shadowOf(app.webView).lastLoadedUrl)

        shadowOf(app.webView).webViewClient.onPageFinished(app.webView, "https://app.example")
        runMainLooper(2900)
        assertEquals(View.VISIBLE, app.splashVisibility())
        runMainLooper(1000)
        assertEquals(View.GONE, app.splashVisibility())
    }

    @Test
    fun startLoadsTheStoredOverrideAndDropsTheSplashAt10sWithoutAPage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("syvivik_twa_prefs", Context.MODE_PRIVATE)
            .edit().putString("web_url_override", "http://localhost:8080/app").commit()
        val app = startApp()
        assertEquals("http://localhost:8080/app", shadowOf(app.webView).lastLoadedUrl)

        runMainLooper(9800)
        assertEquals(View.VISIBLE, app.splashVisibility())
        runMainLooper(1200)
        assertEquals(View.GONE, app.splashVisibility())
    }

    @Test
    fun linksOnTheSiteHostStayAndOthersOpenOutside() {
        val app = startApp()
        val client = shadowOf(app.webView).webViewClient
        shadowOf(app).clearNextStartedActivities()

        assertFalse(client.shouldOverrideUrlLoading(app.webView, request("https://app.example/library")))
        assertNull(shadowOf(app).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(app.webView, request("https://other.example/x")))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://other.example/x", intent.dataString)

        // A link that no installed app opens is dropped, and the app goes on.
        shadowOf(app.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(app.webView, request("nothing-opens-this://x")))
    }

    @Test
    fun aMainFrameNetworkErrorShowsTheOfflinePageOnceAndRetryReloadsWhenOnline() {
        val app = startApp()
        val web = shadowOf(app.webView)
        val client = web.webViewClient

        // Neither a sub-resource error nor another kind of error counts as offline.
        client.onReceivedError(app.webView, request("https://app.example/a.js", mainFrame = false), error(WebViewClient.ERROR_HOST_LOOKUP))
        client.onReceivedError(app.webView, request("https://app.example"), error(WebViewClient.ERROR_BAD_URL))
        assertEquals("https://app.example", web.lastLoadedUrl)

        client.onReceivedError(app.webView, request("https://app.example"), error(WebViewClient.ERROR_CONNECT))
        assertEquals("file:///android_asset/offline.html", web.lastLoadedUrl)
        app.webView.loadUrl("about:marker")
        client.onReceivedError(app.webView, request("https://app.example"), error(WebViewClient.ERROR_TIMEOUT))
        assertEquals("about:marker", web.lastLoadedUrl)

        // The host's network has no internet capability until the test gives it one.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        assertEquals("false", app.bridge.isOnline())
        app.bridge.retryConnection()
        runMainLooper(16)
        assertEquals("about:marker", web.lastLoadedUrl)

        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        assertEquals("true", app.bridge.isOnline())
        app.bridge.retryConnection()
        runMainLooper(16)
        assertEquals("https://app.example", web.lastLoadedUrl)
    }

    @Test
    fun backStepsThroughHistoryThenNeedsASecondPressWithin2sToExit() {
        val app = startApp()
        runMainLooper(2100) // the host's clock starts at 0: the exit window must not reach back to it
        val web = shadowOf(app.webView)
        web.pushEntryToHistory("about:blank")
        web.pushEntryToHistory("https://app.example/library")
        web.pushEntryToHistory("https://app.example/song/7")

        app.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://app.example/library", app.webView.url)
        // A root route steps back only to a real page; before it is about:blank.
        app.onBackPressedDispatcher.onBackPressed()
        assertEquals("https://app.example/library", app.webView.url)
        assertEquals("再按一次退出 SyviVik", ShadowToast.getTextOfLatestToast())
        assertFalse(app.isFinishing)

        runMainLooper(2100)
        app.onBackPressedDispatcher.onBackPressed()
        assertFalse(app.isFinishing)
        app.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.isFinishing)
    }

    @Test
    fun notificationPermissionIsAskedForOnlyWhileNotGranted() {
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(startApp()).lastRequestedPermission.requestedPermissions.single())

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(startApp()).lastRequestedPermission)
    }

    @Test
    fun exitAppFinishesTheActivity() {
        val app = startApp()
        app.bridge.exitApp()
        assertTrue(app.isFinishing)
    }

    @Test
    fun barHeightsAndVersionsAsThePageReadsThem() {
        val app = startApp()
        runMainLooper(100)
        val insets = app.window.decorView.rootWindowInsets
        assertEquals(insets.getInsets(WindowInsets.Type.statusBars()).top.toString(), app.bridge.getStatusBarHeight())
        assertEquals(insets.getInsets(WindowInsets.Type.navigationBars()).bottom.toString(), app.bridge.getNavigationBarHeight())
        assertEquals(BuildConfig.VERSION_CODE.toString(), app.bridge.getAppVersionCode())
        assertEquals("1.3.0", app.bridge.getBridgeVersion())
    }
}
