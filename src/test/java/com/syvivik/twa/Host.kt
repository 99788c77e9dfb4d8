package com.syvivik.twa

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView

/**
 * Starts MainActivity in Robolectric through its whole lifecycle. The choreographer is paused: the
 * splash's endless animations would otherwise make every idle run the clock on until the splash is
 * gone.
 */
fun startApp(): MainActivity {
    ShadowChoreographer.setPaused(true)
    // One frame lays the window out and attaches its views, as right after a start on a device.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { runMainLooper(16) }
}

/** Runs the main looper [ms] on, a 16 ms frame at a time, so posts and animations run at their times. */
fun runMainLooper(ms: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat((ms / 16).toInt()) { looper.idleFor(Duration.ofMillis(16)) }
}

/** Waits up to 10 s of real time for work on other threads, running the main looper's posts meanwhile. */
fun waitFor(what: String, condition: () -> Boolean) {
    repeat(1000) {
        runMainLooper(16)
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/** The bridge as the page sees it. */
val MainActivity.bridge: JsBridge get() = shadowOf(webView).getJavascriptInterface("AndroidJSBridge") as JsBridge

/** Every script the app sent to the page, in order (tests using it name this shadow in @Config). */
val MainActivity.pageScripts: List<String> get() = Shadow.extract<PageScripts>(webView).scripts

@Implements(WebView::class)
class PageScripts : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
