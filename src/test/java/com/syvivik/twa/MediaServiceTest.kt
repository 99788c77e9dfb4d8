/*
 * Drives MediaService only through app.bridge calls, as the page would, then hands the start
 * intents those calls queued to a Robolectric ServiceController and checks the shadowed
 * MediaPlayer states, the notification and the event scripts sent back to the page. A create
 * listener captures every MediaPlayer in players in creation order, so a test can inspect each
 * one. The first delivery builds the service controller, and later deliveries reuse it. A track
 * must be registered with track before a bridge call loads it, or the shadow player has no media
 * info for that data source.
 */
package com.syvivik.twa

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

/** Native playback through the bridge; ShadowMediaPlayer stands in for the audio device. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class MediaServiceTest {

    /**
     * Assigned fresh by startApp before each test; track and the bridge calls both go through it.
     */
    private lateinit var app: MainActivity
    /**
     * Null until deliver sees the first started intent; later deliveries and the
     * notification-action taps reuse this controller, so one service instance lives through a
     * test.
     */
    private var service: ServiceController<MediaService>? = null
    /**
     * Every player created during the test, in creation order: players.last() is the newest, and
     * players.single() fails if a second one was made.
     */
    private val players = mutableListOf<MediaPlayer>()

    @Before
    fun setUp() {
        // Registered before startApp, so every player the app makes from then on is recorded.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        app = startApp()
    }

    /** Registers a track of [durationMs] at [url] with the stand-in audio device. */
    private fun track(url: String, durationMs: Int = 180_000) =
        MediaInfo(durationMs, 0).also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), it) }

    /** Hands the intents the bridge sent to MediaService, as Android does: the first one creates it. */
    private fun deliver(): MediaService {
        // Drains the queue in order, so several bridge calls made before one deliver reach the
        // service in the order they were made.
        while (true) {
            val intent = shadowOf(app.application).nextStartedService ?: break
            // Only the first intent builds and creates the service; each intent is then passed
            // with withIntent and startCommand, as Android does for a service that is already
            // running.
            val controller = service ?: Robolectric.buildService(MediaService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, 1)
        }
        // Lets work posted to the main looper run, so events the service reports are in
        // pageScripts before the test checks them.
        runMainLooper(16)
        return service!!.get()
    }

    /**
     * Strips the common prefix so assertions compare just the event call, e.g. "onPlay()".
     */
    private fun events() = app.pageScripts.map { it.removePrefix("window.__nativePlayerEvents.") }

    @Test
    fun loadAndPlayPlaysAndReportsPlayPauseAndTime() {
        track("https://cdn.example/a.mp3")
        app.bridge.setVolume(0.5f)
        // The start position 5000 shows up as the first time update, and the volume set before
        // loading applies to the new player (leftVolume 0.5).
        app.bridge.loadAndPlay("https://cdn.example/a.mp3", """{"Referer":"https://app.example"}""", 5000)
        deliver()
        val player = shadowOf(players.single())
        assertEquals(State.STARTED, player.state)
        assertEquals(0.5f, player.leftVolume)
        assertEquals(listOf("onPlay()", "onTimeUpdate(5000, 180000)"), events())

        // The position moves by the 2000 passed here: 5000 + 2000 = 7000, against the registered
        // duration 180000.
        runMainLooper(2000)
        assertEquals("onTimeUpdate(7000, 180000)", events().last())

        app.bridge.pause()
        deliver()
        assertEquals(State.PAUSED, player.state)
        // While paused no further onTimeUpdate follows, so onPause() is still the last event after
        // 2000 more.
        runMainLooper(2000)
        assertEquals("onPause()", events().last())

        // seek and play are both queued before one deliver; the time update reports the seek
        // target 60000 once play starts.
        app.bridge.seek(60_000)
        app.bridge.play()
        deliver()
        assertEquals(State.STARTED, player.state)
        assertEquals(listOf("onPlay()", "onTimeUpdate(60000, 180000)"), events().takeLast(2))
    }

    @Test
    fun theEndAndFailuresAreReported() {
        track("https://cdn.example/short.mp3", durationMs = 3000)
        app.bridge.loadAndPlay("https://cdn.example/short.mp3", "", 0)
        deliver()
        // 3500 goes past the 3000 duration registered above, so completion has been reported.
        runMainLooper(3500)
        assertEquals("onEnded()", events().last())

        // addException makes setting this data source throw, and its message reaches the page
        // unchanged; the "not json" headers do not stop the load from reaching that failure.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("https://cdn.example/bad.mp3")), IOException("no such file"))
        app.bridge.loadAndPlay("https://cdn.example/bad.mp3", "not json", 0)
        deliver()
        assertEquals("onError(\"no such file\")", events().last())

        // The shadow raises what = MEDIA_ERROR_UNKNOWN (1), extra = MEDIA_ERROR_IO (-1004) at 1000
        // ms; the reported message carries both codes, and the player is released (State.END).
        track("https://cdn.example/broken.mp3").scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
        app.bridge.loadAndPlay("https://cdn.example/broken.mp3", "", 0)
        deliver()
        runMainLooper(1500)
        assertEquals("onError(\"播放失败 (1, -1004)\")", events().last())
        assertEquals(State.END, shadowOf(players.last()).state)
    }

    @Test
    fun aPreloadedNextTrackIsReusedAndAnotherLoadReleasesIt() {
        listOf("a", "b", "c").forEach { track("https://cdn.example/$it.mp3") }
        app.bridge.loadAndPlay("https://cdn.example/a.mp3", "", 0)
        app.bridge.preloadNext("https://cdn.example/b.mp3", "")
        // Three calls before one deliver: a starts, b is prepared as next, and loading c releases
        // both, leaving a and b at END and only c STARTED.
        app.bridge.loadAndPlay("https://cdn.example/c.mp3", "", 0)
        deliver()
        assertEquals(listOf(State.END, State.END, State.STARTED), players.map { shadowOf(it).state })

        // A preload on its own leaves its player prepared, not started.
        app.bridge.preloadNext("https://cdn.example/b.mp3", "")
        deliver()
        assertEquals(State.PREPARED, shadowOf(players.last()).state)
        app.bridge.loadAndPlay("https://cdn.example/b.mp3", "", 0)
        deliver()
        // Loading the preloaded url plays that prepared player rather than creating another: the
        // three earlier players plus the preload make four.
        assertEquals(4, players.size)
        assertEquals(State.STARTED, shadowOf(players.last()).state)
    }

    @Test
    fun theNotificationCarriesTheTrackItsControlsAndFollowsTheLockScreenSetting() {
        val cover = File(app.filesDir, "cover.png")
        // A real 8x8 PNG, so the service has an image it can decode into the large icon.
        cover.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        track("https://cdn.example/a.mp3")
        app.bridge.setMetadata("Song", "Singer", cover.absolutePath)
        app.bridge.loadAndPlay("https://cdn.example/a.mp3", "", 0)
        val mediaService = deliver()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The large icon can be set after the notification first appears, so the test waits until
        // it is present.
        waitFor("the cover") { notifications.getNotification(1)?.getLargeIcon() != null }

        val shown = notifications.getNotification(1)
        assertEquals(shown.channelId, app.getString(R.string.notification_channel_id))
        assertEquals("Song", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Singer", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("上一首", "暂停", "下一首"), shown.actions.map { it.title })
        assertEquals(Notification.VISIBILITY_PUBLIC, shown.visibility)
        assertNotNull(shadowOf(mediaService).lastForegroundNotification)

        // Sends the saved intents of the first two actions straight to the same service, as taps
        // would; start ids 2 and 3 follow the first command's 1.
        service!!.withIntent(shadowOf(shown.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        service!!.withIntent(shadowOf(shown.actions[1].actionIntent).savedIntent).startCommand(0, 3)
        runMainLooper(16)
        assertEquals(listOf("onPrevious()", "onPause()"), events().takeLast(2))
        // After pausing, the middle action's title changes.
        assertEquals("播放", notifications.getNotification(1).actions[1].title)

        // "false" hides the notification on the lock screen (VISIBILITY_SECRET), and the setting
        // is stored, since a fresh startApp reads "false"; the other value, "yes please", shows it
        // again.
        app.bridge.setLockScreenPlayerEnabled("false")
        runMainLooper(16)
        assertEquals("false", app.bridge.isLockScreenPlayerEnabled())
        assertEquals(Notification.VISIBILITY_SECRET, notifications.getNotification(1).visibility)
        assertEquals("false", startApp().bridge.isLockScreenPlayerEnabled())
        app.bridge.setLockScreenPlayerEnabled("yes please")
        runMainLooper(16)
        assertEquals(Notification.VISIBILITY_PUBLIC, notifications.getNotification(1).visibility)
    }

    @Test
    fun unloadReleasesThePlayerAndStopsTheService() {
        track("https://cdn.example/a.mp3")
        app.bridge.loadAndPlay("https://cdn.example/a.mp3", "", 0)
        deliver()
        // unload then deliver: the single player is released, the service stops itself and
        // notification 1 is removed.
        app.bridge.unload()
        val mediaService = deliver()
        assertEquals(State.END, shadowOf(players.single()).state)
        assertTrue(shadowOf(mediaService).isStoppedBySelf)
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1))
    }
}
