/*
 * Hosts a web app in a full-screen WebView, with an animated splash overlay on top at launch. The
 * overlay fades out after a page finishes loading, after a network error brings up the bundled
 * offline page, or when a 10-second fallback fires, but never before 3 seconds have passed.
 * onCreate loads the cache-size and lock-screen-player preferences into fields and passes them to
 * MediaService. It then builds a SongDownloadManager and exposes a JsBridge to page scripts. Links
 * stay in the WebView only for the loaded URL's host. Back presses walk the WebView history, and
 * on root routes, or with no usable history, a second press within two seconds exits.
 */
package com.syvivik.twa

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import org.json.JSONException

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * The URL resolved in onCreate. It stays fixed while the offline asset page is shown, so
     * retryLoadWebUrl can reload it.
     */
    private var originalWebUrl: String = ""

    private lateinit var jsBridge: JsBridge

    private lateinit var prefs: SharedPreferences

    /**
     * In-memory copies of the stored settings, so getters never read SharedPreferences. They hold
     * the defaults until onCreate runs, and each setter updates them together with the stored
     * value.
     */
    private var cachedCacheSizeMB: Int = DEFAULT_CACHE_SIZE_MB
    private var cachedLockScreenPlayer: Boolean = DEFAULT_LOCK_SCREEN_PLAYER
    /**
     * Public lateinit, so reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var songDownloadManager: SongDownloadManager

    private lateinit var splashOverlay: View
    private lateinit var splashCharacter: View
    private lateinit var splashVinylBlue: View
    private lateinit var splashVinylGold: View
    private lateinit var splashBrandTitle: TextView
    private lateinit var splashProgressTrack: View
    private lateinit var splashProgressThumb: View
    private lateinit var splashNote1: View
    private lateinit var splashNote2: View
    private lateinit var splashNote3: View
    private lateinit var splashNote4: View
    private lateinit var splashHiContainer: View

    /**
     * Main-thread handler for every splash timer. dismissSplash and onDestroy clear all of its
     * pending callbacks at once with removeCallbacksAndMessages(null).
     */
    private val splashHandler = Handler(Looper.getMainLooper())
    /**
     * Once true, every later dismissSplash call returns at its first check.
     */
    private var isSplashDismissed = false
    /**
     * Milliseconds counted from splashStartTime. A dismiss request that arrives earlier is
     * rescheduled to this point instead of being dropped.
     */
    private val MIN_SPLASH_DURATION = 3000L

    /**
     * Time of the back press that showed the exit hint. 0 means none yet.
     */
    private var lastBackPressTime = 0L

    /**
     * Created as a property initializer because result launchers must be registered before the
     * activity starts. checkNotificationPermission launches it.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* 忽略授权结果 */ }

    /**
     * The keys name entries in the private preferences file PREFS_NAME. The URL override key is
     * only read in this class, never written.
     */
    companion object {
        const val DEFAULT_CACHE_SIZE_MB = 500
        const val DEFAULT_LOCK_SCREEN_PLAYER = true
        private const val PREFS_NAME = "syvivik_twa_prefs"
        private const val KEY_CACHE_SIZE_MB = "cache_size_mb"
        private const val KEY_LOCK_SCREEN_PLAYER = "lock_screen_player"
        private const val KEY_WEB_URL_OVERRIDE = "web_url_override"
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content draws behind the transparent status and navigation bars. Hidden bars reappear
        // briefly on a swipe.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false

        setContentView(R.layout.activity_main)

        // These lookups must follow setContentView. applyBrandGradient, startSplashAnimations and
        // dismissSplash all use these views.
        splashOverlay = findViewById(R.id.splashOverlay)
        splashCharacter = findViewById(R.id.splashCharacter)
        splashVinylBlue = findViewById(R.id.splashVinylBlue)
        splashVinylGold = findViewById(R.id.splashVinylGold)
        splashBrandTitle = findViewById(R.id.splashBrandTitle)
        splashProgressTrack = findViewById(R.id.splashProgressTrack)
        splashProgressThumb = findViewById(R.id.splashProgressThumb)
        splashNote1 = findViewById(R.id.splashNote1)
        splashNote2 = findViewById(R.id.splashNote2)
        splashNote3 = findViewById(R.id.splashNote3)
        splashNote4 = findViewById(R.id.splashNote4)
        splashHiContainer = findViewById(R.id.splashHiContainer)

        applyBrandGradient(splashBrandTitle)

        // Dark status bar icons while the splash is shown. This overrides the false set above, and
        // dismissSplash sets it back to false.
        WindowInsetsControllerCompat(window, window.decorView).let {
            it.isAppearanceLightStatusBars = true
        }

        startSplashAnimations()

        // Reference time for the 3-second minimum in dismissSplash. The 10-second fallback
        // dismisses the splash even if no page finishes and no network error arrives.
        splashStartTime = System.currentTimeMillis()
        splashHandler.postDelayed({ dismissSplash() }, 10_000L)

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        cachedCacheSizeMB = prefs.getInt(KEY_CACHE_SIZE_MB, DEFAULT_CACHE_SIZE_MB)
        cachedLockScreenPlayer = prefs.getBoolean(KEY_LOCK_SCREEN_PLAYER, DEFAULT_LOCK_SCREEN_PLAYER)

        songDownloadManager = SongDownloadManager(this)

        // MediaService gets the stored values on every activity creation. The setters below repeat
        // these calls whenever a value changes.
        MediaService.updateCacheSize(cachedCacheSizeMB)
        MediaService.updateLockScreenPlayerEnabled(cachedLockScreenPlayer)

        webView = findViewById(R.id.webView)
        configureWebView()

        // The bridge is attached after configureWebView and before the first loadUrl, so the first
        // page can already see it. onDestroy removes it under the same name.
        jsBridge = JsBridge(this, webView)
        webView.addJavascriptInterface(jsBridge, "AndroidJSBridge")

        // cachedHost decides which links shouldOverrideUrlLoading keeps inside the WebView. A URL
        // with no host leaves it empty.
        originalWebUrl = resolveLoadUrl()
        cachedHost = Uri.parse(originalWebUrl).host ?: ""
        webView.loadUrl(originalWebUrl)

        // Local constant captured by the back callback below.
        val DOUBLE_BACK_EXIT_MS = 2000L

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Example: with history [about:blank, /, /library], index 2 is /library, which is
                // a root path. The previous entry / is valid, so the WebView goes back. At index 1
                // on /, the previous entry is about:blank, so the exit confirmation runs instead.
                val backForwardList = webView.copyBackForwardList()
                val currentIndex = backForwardList.currentIndex
                val currentUrl = webView.url ?: ""
                val isRootPage = isRootPath(currentUrl)

                // A page outside the root list with history behind it simply goes back.
                if (currentIndex > 0 && !isRootPage) {
                    webView.goBack()
                } else if (currentIndex > 0 && isRootPage) {
                    // 根路径：仅当上一条历史是有效页面时才后退，否则走退出确认
                    val previousUrl = backForwardList.getItemAtIndex(currentIndex - 1)?.url.orEmpty()
                    if (previousUrl != "about:blank" && previousUrl.isNotBlank()) {
                        webView.goBack()
                    } else {
                        handleDoubleBackExit()
                    }
                } else {
                    handleDoubleBackExit()
                }
            }

            // Disabling this callback before re-dispatching lets the dispatcher fall through to
            // the default handling, which finishes the activity. Without it, the call would come
            // straight back here. The callback stays disabled after that.
            private fun handleDoubleBackExit() {
                val now = System.currentTimeMillis()
                if (now - lastBackPressTime < DOUBLE_BACK_EXIT_MS) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                } else {
                    // First press, or a press more than 2 s after the last one: record it and show
                    // the hint. Presses at 10000 and 11500 ms exit; presses at 10000 and 12500 ms
                    // only re-arm.
                    lastBackPressTime = now
                    Toast.makeText(this@MainActivity, "再按一次退出 SyviVik", Toast.LENGTH_SHORT).show()
                }
            }
        })

        checkNotificationPermission()
    }

    /**
     * Called from onCreate before the first loadUrl, so these settings and clients apply from the
     * first page on.
     */
    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets page media start playing without a tap.
            mediaPlaybackRequiresUserGesture = false
            // loadOfflinePage turns file access on while the asset page is shown, and
            // retryLoadWebUrl turns it off again.
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Compatibility mode: the WebView decides which insecure subresources to allow on
            // secure pages instead of blocking them all.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            databaseEnabled = true
            // Fixed at 100 so the system font-size setting doesn't scale the page text.
            setTextZoom(100)
        }

        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                val url = request.url
                // Only links on the host of the loaded URL stay inside the WebView. Any other host
                // is handed to an external app through ACTION_VIEW, and dropped when no app opens
                // it. If cachedHost is empty, no URL with a host matches it.
                return if (url.host == cachedHost) {
                    false
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, url)
                    try {
                        startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                    }
                    true
                }
            }

            // The request-based overload. It is filtered to main-frame requests so a failed image
            // or script never swaps in the offline page.
            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest?,
                error: WebResourceError
            ) {
                // Only handle errors for the main frame, ignore sub-resource errors
                if (request == null || !request.isForMainFrame) return

                // Only the three codes below switch to the offline page. Others, such as
                // ERROR_BAD_URL or ERROR_FAILED_SSL_HANDSHAKE, are only logged.
                val errorCode = error.errorCode
                val description = error.description
                Log.w("MainActivity", "onReceivedError: code=$errorCode desc=$description")

                // Network-related errors that indicate connectivity issues
                val isNetworkError = errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                        errorCode == WebViewClient.ERROR_CONNECT ||
                        errorCode == WebViewClient.ERROR_TIMEOUT

                if (isNetworkError) {
                    loadOfflinePage()
                }
            }

            // The older overload has no main-frame flag, so every error it reports is checked.
            // isShowingOfflinePage stops a repeated error from loading the asset again.
            @Suppress("DEPRECATION")
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                Log.w("MainActivity", "onReceivedError(deprecated): code=$errorCode desc=$description")

                // Network-related errors that indicate connectivity issues
                val isNetworkError = errorCode == WebViewClient.ERROR_HOST_LOOKUP ||
                        errorCode == WebViewClient.ERROR_CONNECT ||
                        errorCode == WebViewClient.ERROR_TIMEOUT

                if (isNetworkError) {
                    loadOfflinePage()
                }
            }

            // Runs for every finished load, including the offline page. Repeats are harmless
            // because dismissSplash returns once isSplashDismissed is set.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.i("MainActivity", "onPageFinished: url=$url")
                splashHandler.postDelayed({ dismissSplash() }, 2000L)
            }
        }

        // A plain WebChromeClient with no overrides.
        webView.webChromeClient = WebChromeClient()
    }

    /**
     * Posted so it runs after layout gives the TextView a size. A zero width or height skips
     * everything and leaves the normal text color. The gradient runs left to right across the full
     * width, and fake bold plus a 2.5 px fill-and-stroke thickens the glyphs.
     */
    private fun applyBrandGradient(tv: TextView) {
        tv.post {
            val w = tv.width.toFloat()
            val h = tv.height.toFloat()
            if (w <= 0f || h <= 0f) return@post
            val gradient = LinearGradient(
                0f, h * 0.5f, w, h * 0.5f,
                intArrayOf(
                    Color.parseColor("#8B00FF"),
                    Color.parseColor("#5B21B6"),
                    Color.parseColor("#2563EB")
                ),
                null,
                Shader.TileMode.CLAMP
            )
            tv.paint.shader = gradient
            tv.paint.flags = tv.paint.flags or Paint.FAKE_BOLD_TEXT_FLAG
            tv.paint.style = Paint.Style.FILL_AND_STROKE
            tv.paint.strokeWidth = 2.5f
            tv.invalidate()
        }
    }

    /**
     * Kept so dismissSplash can stop every splash animator with one cancel. It is null before the
     * post runs and after dismissal.
     */
    private var splashAnimatorSet: AnimatorSet? = null
    private var splashStartTime: Long = 0L

    /**
     * Posted to the character view because the pivots and the thumb width below need measured
     * sizes. Before layout they would be zero.
     */
    private fun startSplashAnimations() {
        splashCharacter.post {
            val density = resources.displayMetrics.density
            // Converts dp to pixels. At density 2.75, dp(14) is 38.5 px.
            fun dp(v: Int) = v * density

            // Hardware layers for the continuously moving views. dismissSplash resets them to
            // LAYER_TYPE_NONE.
            splashCharacter.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            splashVinylBlue.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            splashVinylGold.setLayerType(View.LAYER_TYPE_HARDWARE, null)

            // Animates an angle θ from 0 to 2π over 5 s, with t = (1 − cos θ)/2. t rises from 0 to
            // 1 at π and falls back, so the character lifts up to 14 dp and tilts to −1.4°. At θ =
            // π/2, t = 0.5, a 7 dp lift. θ = 0 and θ = 2π give the same t, so the restart never
            // jumps.
            val bounceAnimator = ValueAnimator.ofFloat(0f, (2 * Math.PI).toFloat()).apply {
                duration = 5000
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                interpolator = LinearInterpolator()
                addUpdateListener { anim ->
                    val fraction = anim.animatedValue as Float
                    val t = 0.5f * (1f - Math.cos(fraction.toDouble()).toFloat())
                    splashCharacter.translationY = -dp(14) * t
                    splashCharacter.rotation = -1.4f * t
                }
            }
            // Pivot at 70% of the width and at the bottom edge, so the tilt rocks around a point
            // near the lower right.
            splashCharacter.pivotX = splashCharacter.width * 0.7f
            splashCharacter.pivotY = splashCharacter.height.toFloat()

            // One full turn every 36 s, starting from the current rotation. The gold disc below
            // turns the other way every 28 s. 360° equals the start pose, so a linear restart
            // spins without a visible seam.
            val vinylBlueSpin = ObjectAnimator.ofFloat(
                splashVinylBlue, View.ROTATION,
                splashVinylBlue.rotation, splashVinylBlue.rotation + 360f
            ).apply {
                duration = 36000
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                interpolator = LinearInterpolator()
            }
            val vinylGoldSpin = ObjectAnimator.ofFloat(
                splashVinylGold, View.ROTATION,
                splashVinylGold.rotation, splashVinylGold.rotation - 360f
            ).apply {
                duration = 28000
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                interpolator = LinearInterpolator()
            }

            // Offsets scale with the thumb's own width. For a 100 px thumb the sweep runs −35 →
            // 178 → −35 px every 2.2 s. A zero width leaves the thumb still.
            val thumbWidth = splashProgressThumb.width.toFloat()
            val progressAnimator = ValueAnimator.ofFloat(
                -0.35f * thumbWidth,
                1.78f * thumbWidth,
                -0.35f * thumbWidth
            ).apply {
                duration = 2200
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.RESTART
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener { anim ->
                    splashProgressThumb.translationX = anim.animatedValue as Float
                }
            }

            // Each note floats up, tilts and dims on its own period. startDelay (0, 1.4, 0.7 and
            // 2.1 s for notes 1–4) offsets them so they don't move in step; the delay applies only
            // before the first run. Every value list returns to its start, so REVERSE just replays
            // the same symmetric cycle.
            val n1y = ObjectAnimator.ofFloat(splashNote1, View.TRANSLATION_Y, 0f, -dp(12), 0f).apply {
                duration = 6000; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; startDelay = 0L
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n1r = ObjectAnimator.ofFloat(splashNote1, View.ROTATION, 0f, 3f, 0f).apply {
                duration = 6000; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n2y = ObjectAnimator.ofFloat(splashNote2, View.TRANSLATION_Y, 0f, -dp(12), 0f).apply {
                duration = 6000; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; startDelay = 1400L
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n2r = ObjectAnimator.ofFloat(splashNote2, View.ROTATION, -6f, 3f, -6f).apply {
                duration = 6000; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; startDelay = 1400L
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n1a = ObjectAnimator.ofFloat(splashNote1, View.ALPHA, 0.55f, 0.3f, 0.55f).apply {
                duration = 6000; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n2a = ObjectAnimator.ofFloat(splashNote2, View.ALPHA, 0.55f, 0.3f, 0.55f).apply {
                duration = 6000; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; startDelay = 1400L
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n3y = ObjectAnimator.ofFloat(splashNote3, View.TRANSLATION_Y, 0f, -dp(10), 0f).apply {
                duration = 7000; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; startDelay = 700L
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n3r = ObjectAnimator.ofFloat(splashNote3, View.ROTATION, 5f, -2f, 5f).apply {
                duration = 7000; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; startDelay = 700L
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n3a = ObjectAnimator.ofFloat(splashNote3, View.ALPHA, 0.5f, 0.25f, 0.5f).apply {
                duration = 7000; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; startDelay = 700L
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n4y = ObjectAnimator.ofFloat(splashNote4, View.TRANSLATION_Y, 0f, -dp(14), 0f).apply {
                duration = 5500; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; startDelay = 2100L
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n4r = ObjectAnimator.ofFloat(splashNote4, View.ROTATION, 4f, -3f, 4f).apply {
                duration = 5500; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; startDelay = 2100L
                interpolator = AccelerateDecelerateInterpolator()
            }
            val n4a = ObjectAnimator.ofFloat(splashNote4, View.ALPHA, 0.5f, 0.25f, 0.5f).apply {
                duration = 5500; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE; startDelay = 2100L
                interpolator = AccelerateDecelerateInterpolator()
            }

            // The greeting sways between −6° and −4° and bobs 4 dp, with a 2.4 s cycle.
            val hiRotation = ObjectAnimator.ofFloat(splashHiContainer, View.ROTATION, -6f, -4f, -6f).apply {
                duration = 2400; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }
            val hiY = ObjectAnimator.ofFloat(splashHiContainer, View.TRANSLATION_Y, 0f, -dp(4), 0f).apply {
                duration = 2400; repeatCount = ObjectAnimator.INFINITE; repeatMode = ObjectAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
            }

            // All eighteen animators run in one set, which dismissSplash cancels as a whole.
            splashAnimatorSet = AnimatorSet().apply {
                playTogether(
                    bounceAnimator,
                    vinylBlueSpin, vinylGoldSpin,
                    progressAnimator,
                    n1y, n1r, n1a,
                    n2y, n2r, n2a,
                    n3y, n3r, n3a,
                    n4y, n4r, n4a,
                    hiRotation, hiY
                )
                start()
            }
        }
    }

    /**
     * Reached from the 10-second fallback, onPageFinished and loadOfflinePage. The initialization
     * check returns early if it runs before onCreate has bound the overlay.
     */
    private fun dismissSplash() {
        if (isSplashDismissed) return
        if (!::splashOverlay.isInitialized) return

        // Example: a call 1200 ms after start clears every pending callback, including the
        // 10-second fallback and earlier dismiss requests. It then posts a single retry 1800 ms
        // later.
        val elapsed = System.currentTimeMillis() - splashStartTime
        if (elapsed < MIN_SPLASH_DURATION) {
            splashHandler.removeCallbacksAndMessages(null)
            splashHandler.postDelayed({ dismissSplash() }, MIN_SPLASH_DURATION - elapsed)
            return
        }

        isSplashDismissed = true
        splashHandler.removeCallbacksAndMessages(null)
        // Cancelling matters because every splash animator repeats forever. Afterwards the
        // hardware layers are released.
        splashAnimatorSet?.cancel()
        splashAnimatorSet = null

        splashCharacter.setLayerType(View.LAYER_TYPE_NONE, null)
        splashVinylBlue.setLayerType(View.LAYER_TYPE_NONE, null)
        splashVinylGold.setLayerType(View.LAYER_TYPE_NONE, null)

        // Back to light status bar icons over the web content, matching the setup at the top of
        // onCreate.
        WindowInsetsControllerCompat(window, window.decorView).let {
            it.isAppearanceLightStatusBars = false
        }

        runOnUiThread {
            // Touches pass through to the WebView while the overlay fades.
            splashOverlay.isClickable = false
            splashOverlay.isFocusable = false
            splashOverlay.animate()
                .alpha(0f)
                .setDuration(400)
                .withEndAction { splashOverlay.visibility = View.GONE }
                .start()

            // Sets GONE again after 800 ms, in case the fade's end action never runs, for example
            // if the animation is cancelled.
            splashOverlay.postDelayed({
                splashOverlay.visibility = View.GONE
            }, 800)
        }
    }

    /**
     * False when the service, the active network or its capabilities are missing. Otherwise the
     * result depends only on the INTERNET capability.
     */
    fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Stops repeated network errors from reloading the asset page. retryLoadWebUrl resets it.
     */
    private var isShowingOfflinePage = false

    private fun loadOfflinePage() {
        if (isShowingOfflinePage) return
        isShowingOfflinePage = true
        Log.i("MainActivity", "loadOfflinePage: network unavailable, loading offline page")
        // File access stays on while the offline page is shown. retryLoadWebUrl turns it off
        // before loading the remote URL again.
        webView.settings.allowFileAccess = true
        webView.loadUrl("file:///android_asset/offline.html")
        // Dismissal still follows the 3-second minimum.
        dismissSplash()
    }

    /**
     * Does nothing while isNetworkAvailable is false. The WebView work goes through runOnUiThread,
     * while the network check runs on the caller's thread.
     */
    fun retryLoadWebUrl() {
        if (!isNetworkAvailable()) {
            Log.w("MainActivity", "retryLoadWebUrl: still offline")
            return
        }
        runOnUiThread {
            isShowingOfflinePage = false
            webView.settings.allowFileAccess = false
            Log.i("MainActivity", "retryLoadWebUrl: network restored, loading $originalWebUrl")
            webView.loadUrl(originalWebUrl)
        }
    }

    /**
     * Memoized result of resolveLoadUrl. A changed override only takes effect in a new activity
     * instance.
     */
    private var cachedWebUrl: String? = null
    private var cachedHost: String = ""

    /**
     * prefs must be assigned first; onCreate does that before calling this. A missing or blank
     * override falls back to the built-in URL.
     */
    private fun resolveLoadUrl(): String {
        cachedWebUrl?.let { return it }
        val override = prefs.getString(KEY_WEB_URL_OVERRIDE, null)
        val url = if (!override.isNullOrBlank()) {
            override
        } else {
            "https://app.example"
        }
        cachedWebUrl = url
        return url
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Earlier versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /** Sends the user to the install-unknown-apps setting while it is off; true when installs may go ahead. */
    fun checkInstallPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:$packageName")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                startActivity(intent)
                // Returns false right after opening the settings screen. No result comes back
                // here, so the caller has to check again later.
                return false
            }
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls see the newest intent. The WebView doesn't reload for it.
        setIntent(intent)
    }

    fun getCacheSizeMB(): Int = cachedCacheSizeMB

    fun isLockScreenPlayerEnabled(): Boolean = cachedLockScreenPlayer

    override fun onResume() {
        super.onResume()
        // Resumes the WebView's timers and media along with the activity.
        webView.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * The splash timers are cleared so no dismissSplash runs on a destroyed activity. The bridge
     * is removed before destroy frees the WebView.
     */
    override fun onDestroy() {
        if (::jsBridge.isInitialized) {
            jsBridge.cancel()
        }
        splashHandler.removeCallbacksAndMessages(null)
        webView.stopLoading()
        webView.removeJavascriptInterface("AndroidJSBridge")
        webView.destroy()
        super.onDestroy()
    }

    @Throws(JSONException::class)
    fun setCacheSizeMB(mb: Int) {
        val clamped = mb.coerceIn(50, 5000)
        cachedCacheSizeMB = clamped
        prefs.edit().putInt(KEY_CACHE_SIZE_MB, clamped).apply()
        MediaService.updateCacheSize(clamped)
        songDownloadManager.cleanupBySize(clamped)
    }

    /**
     * Sum of the song download cache and every file under cacheDir/okhttp_cache, counted
     * recursively. A missing directory adds 0.
     */
    fun getTotalCacheSizeBytes(): Long {
        var total = songDownloadManager.getTotalCacheSize()

        val okhttpCacheDir = File(cacheDir, "okhttp_cache")
        if (okhttpCacheDir.exists()) {
            okhttpCacheDir.walk().filter { it.isFile }
                .forEach { total += it.length() }
        }

        return total
    }

    /**
     * Integer division rounds down, so 1.9 MiB reports as 1.
     */
    fun getTotalCacheSizeMB(): Int = (getTotalCacheSizeBytes() / (1024 * 1024)).toInt()

    /**
     * Same path as setCacheSizeMB: field, preferences, then MediaService, with no clamping.
     */
    fun setLockScreenPlayerEnabled(enabled: Boolean) {
        cachedLockScreenPlayer = enabled
        prefs.edit().putBoolean(KEY_LOCK_SCREEN_PLAYER, enabled).apply()
        MediaService.updateLockScreenPlayerEnabled(enabled)
    }

    private fun isRootPath(url: String): Boolean {
        if (url.isBlank()) return false
        return try {
            val path = Uri.parse(url).path ?: "/"
            // SPA 多入口：首页及以下常用路由都视为"根路径"
            val rootPaths = setOf(
                "/", "/rankings", "/live-sessions", "/library",
                "/search", "/profile", "/download", "/about"
            )
            path in rootPaths
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Passes every key through unchanged. Back handling lives in the dispatcher callback
     * registered in onCreate.
     */
    @SuppressLint("GestureBackNavigation")
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyDown(keyCode, event)
    }
}
