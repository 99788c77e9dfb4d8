package com.syvivik.twa

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.webkit.WebView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, Robolectric: `mvn -B test -Dtest=AppStart` (no plain test run picks
 * it up). -Dsyvivik.url=URL first stores URL as the web_url_override preference. Launches
 * MainActivity through its lifecycle, prints the URL the WebView loaded, writes the window with the
 * splash to target/splash.png, then runs the main looper past the splash's 10 s bound.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        System.getProperty("syvivik.url")?.let { url ->
            RuntimeEnvironment.getApplication().getSharedPreferences("syvivik_twa_prefs", Context.MODE_PRIVATE)
                .edit().putString("web_url_override", url).commit()
        }
        val activity = startApp()
        runMainLooper(1000)
        println("WebView loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        val decor = activity.window.decorView
        val picture = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(picture))
        val png = File("target/splash.png")
        png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Splash picture: " + png.absolutePath)

        runMainLooper(10_000)
        val gone = activity.findViewById<View>(R.id.splashOverlay).visibility == View.GONE
        println("Splash gone by 11 s: $gone")
    }
}
