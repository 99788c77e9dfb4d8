/*
 * Exercises song downloads, the play cache with its size limit and eviction, covers and lyrics
 * through app.bridge against a MockWebServer whose dispatcher picks a response by the first path
 * segment. Downloads finish off the test thread and report through page scripts, so helpers count
 * scripts or poll files and preferences with waitFor before asserting. ShadowSystemClock is
 * advanced a second before each play-cache entry, so the eviction tests can rely on entries having
 * distinct times. The held latch stalls cover requests until a test releases them together;
 * tearDown releases it so no dispatcher thread stays blocked at shutdown.
 */
package com.syvivik.twa

import android.content.Context
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Downloads, the play cache, the cache limit, covers and lyrics, through the bridge as the page calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageScripts::class])
class SongStorageTest {

    /**
     * One server per test instance, started in setUp and shut down in tearDown.
     */
    private val server = MockWebServer()
    /**
     * Count 1: a single countDown releases every request waiting on /held/, then and afterwards.
     */
    private val held = CountDownLatch(1)
    private lateinit var app: MainActivity

    @Before
    fun setUp() {
        // /song/<megabytes>/<name> serves that many MiB of audio, /slow 1 MiB a second late, /cover.png
        // a cover, /held/<name> one once held is released, anything else 404.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The leading "/" makes path[0] empty, so "/song/30/old" gives path[1] = "song"
                // and path[2] = "30".
                val path = request.path.orEmpty().split('/')
                return when {
                    // shl 20 turns MiB into bytes: 1 gives 1048576, the size the tests expect in
                    // completion events.
                    path[1] == "song" -> MockResponse().setBody(Buffer().write(ByteArray(path[2].toInt() shl 20)))
                    path[1] == "slow" -> MockResponse().setBody(Buffer().write(ByteArray(1 shl 20))).setBodyDelay(1, TimeUnit.SECONDS)
                    path[1] == "cover.png" -> MockResponse().setHeader("Content-Type", "image/png").setBody("png")
                    // Blocks this request's dispatch until held counts down, then answers with a
                    // short body.
                    path[1] == "held" -> held.await().let { MockResponse().setBody("jpg") }
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        server.start()
        app = startApp()
    }

    @After
    fun tearDown() {
        held.countDown()
        server.shutdown()
    }

    private fun songsDir() = File(app.filesDir, "songs")

    /**
     * Returns once any new page script arrives after the call, which is this download's completion
     * or error event; the Authorization header is sent with every download made here.
     */
    private fun download(songId: String, path: String, meta: String = "{}") {
        val before = app.pageScripts.size
        app.bridge.downloadSong(songId, server.url(path).toString(), """{"Authorization":"Bearer t"}""", meta)
        waitFor("the download of $songId") { app.pageScripts.size > before }
    }

    /** Caches through cacheSongOnPlay, a second later than anything before, and waits for it and the eviction after it. */
    private fun cacheOnPlay(songId: String, megabytes: Int) {
        // Each cached song gets a time a second past the one before, so ordering by age or last
        // play is unambiguous.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        app.bridge.cacheSongOnPlay(songId, server.url("/song/$megabytes/$songId").toString(), "", "{}")
        val meta = app.getSharedPreferences("song_download_prefs", Context.MODE_PRIVATE)
        // Done only when the song is in the "meta" JSON of song_download_prefs and the total size
        // no longer exceeds the limit in MiB times 2^20, meaning eviction after the insert has
        // run.
        waitFor("$songId in the play cache") {
            JSONObject(meta.getString("meta", "{}")!!).has(songId) &&
                app.bridge.getDownloadedTotalSize().toLong() <= app.bridge.getCacheSizeMB().toLong() shl 20
        }
    }

    @Test
    fun downloadsAreReportedListedAndRemoved() {
        download("s1", "/song/1/s1", """{"title":"Song","artist":"Singer","coverUrl":"${server.url("/cover.png")}"}""")
        // 1048576 is the 1 MiB body served for /song/1/s1.
        assertEquals("window.__nativePlayerEvents.onDownloadComplete(\"s1\", 1048576)", app.pageScripts.last())
        // The first recorded request is the audio fetch, carrying the Authorization header given
        // to downloadSong.
        assertEquals("Bearer t", server.takeRequest().getHeader("Authorization"))
        assertEquals("true", app.bridge.isSongDownloaded("s1"))
        assertEquals(File(songsDir(), "s1.mp3").absolutePath, app.bridge.getLocalSongPath("s1"))
        assertEquals("1048576", app.bridge.getDownloadedTotalSize())
        val listed = JSONArray(app.bridge.listDownloadedSongs()).getJSONObject(0)
        assertEquals("Song", listed.getString("title"))
        assertEquals(app.bridge.getLocalCoverPath("s1"), listed.getString("localCoverPath"))
        assertTrue(app.bridge.getLocalCoverPath("s1").endsWith("covers/s1.png"))

        // An already downloaded song completes at once, without a request.
        app.bridge.downloadSong("s1", server.url("/song/1/s1").toString(), "", "{}")
        runMainLooper(16)
        // Two requests so far, the audio and the cover of s1; the repeated download added none.
        assertEquals(2, server.requestCount)
        assertEquals("window.__nativePlayerEvents.onDownloadComplete(\"s1\", 1048576)", app.pageScripts.last())

        download("s2", "/song/1/s2")
        app.bridge.removeDownloadedSong("s1")
        assertEquals("false", app.bridge.isSongDownloaded("s1"))
        // Removing a song also drops its cover path.
        assertEquals("", app.bridge.getLocalCoverPath("s1"))
        assertEquals("s2", JSONArray(app.bridge.listDownloadedSongs()).getJSONObject(0).getString("songId"))
        app.bridge.clearAllDownloadedSongs()
        assertEquals("[]", app.bridge.listDownloadedSongs())
        assertEquals("0", app.bridge.getDownloadedTotalSize())
    }

    @Test
    fun downloadsInFlightKeepTheirFilesThroughListingsAndEachOtherAndAllAreRecorded() {
        // Baseline so the final wait counts exactly one event per download.
        val before = app.pageScripts.size
        // While its audio is still arriving, a listing leaves the song's .tmp alone.
        app.bridge.downloadSong("t", server.url("/slow").toString(), "", "{}")
        waitFor("t.mp3.tmp") { File(songsDir(), "t.mp3.tmp").exists() }
        assertEquals("[]", app.bridge.listDownloadedSongs())
        // Each of these waits for its cover with its audio in place and no metadata yet; then all
        // finish at once, and their metadata writes meet.
        val ids = (1..24).map { "h$it" }
        // 24 downloads whose covers come from /held/, so each stalls after its audio is written.
        ids.forEach { app.bridge.downloadSong(it, server.url("/song/1/$it").toString(), "", """{"coverUrl":"${server.url("/held/$it")}"}""") }
        waitFor("the audio in place") { ids.all { File(songsDir(), "$it.mp3").exists() } }
        assertEquals("[]", app.bridge.listDownloadedSongs())
        held.countDown()
        // before + 24 + 1: one event per held song plus one for the slow t.
        waitFor("all downloads") { app.pageScripts.size == before + ids.size + 1 }

        // Every event ends with 1048576, including t, whose /slow body is also 1 MiB.
        assertEquals(List(ids.size + 1) { "1048576)" }, app.pageScripts.drop(before).map { it.substringAfter(", ") })
        // All 25 songs are listed, so none of the concurrent metadata writes was lost.
        assertEquals(ids.size + 1, JSONArray(app.bridge.listDownloadedSongs()).length())
    }

    @Test
    fun aFailedDownloadReportsTheErrorAndLeavesNoFile() {
        // /missing falls to the 404 branch, and the error message carries that status.
        download("gone", "/missing")
        assertEquals("window.__nativePlayerEvents.onDownloadError(\"gone\", \"下载失败 (404)\")", app.pageScripts.last())
        assertEquals("false", app.bridge.isSongDownloaded("gone"))
        // Nothing is left in songs, neither the audio nor a .tmp.
        assertTrue(songsDir().list()!!.isEmpty())
    }

    @Test
    fun songIdsThatLeaveTheirFolderAreRefused() {
        // An id with "../" would point outside its folder, so it is refused with
        // IllegalArgumentException before any read.
        assertThrows(IllegalArgumentException::class.java) { app.bridge.isSongDownloaded("../shared_prefs/x") }
        assertThrows(IllegalArgumentException::class.java) { app.bridge.getCachedLyric("../lyrics2/x") }
    }

    @Test
    fun theCacheLimitIsClampedStoredAndEvictsTheOldestSongs() {
        // Limits are clamped to 50..5000 MiB, and a value that is not a number falls back to 500.
        app.bridge.setCacheSizeMB("10")
        assertEquals("50", app.bridge.getCacheSizeMB())
        app.bridge.setCacheSizeMB("9000")
        assertEquals("5000", app.bridge.getCacheSizeMB())
        app.bridge.setCacheSizeMB("many")
        assertEquals("500", app.bridge.getCacheSizeMB())

        // 30 + 30 = 60 MiB; lowering the limit to 50 evicts the older "old", leaving 30.
        cacheOnPlay("old", 30)
        cacheOnPlay("new", 30)
        assertEquals("60", app.bridge.getTotalCacheSizeMB())
        app.bridge.setCacheSizeMB("50")
        assertEquals("false", app.bridge.isSongDownloaded("old"))
        assertEquals("true", app.bridge.isSongDownloaded("new"))
        assertEquals("30", app.bridge.getTotalCacheSizeMB())
        // Stored: a new start reads it back.
        assertEquals("50", startApp().bridge.getCacheSizeMB())
    }

    @Test
    fun thePlayCacheEvictsTheLeastRecentlyPlayedOverTheLimit() {
        // With a limit of 50, a and b take 40; touching a later makes b the least recently played,
        // so adding c (60 > 50) evicts only b, leaving 40.
        app.bridge.setCacheSizeMB("50")
        cacheOnPlay("a", 20)
        cacheOnPlay("b", 20)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        app.bridge.touchCachedSong("a")
        cacheOnPlay("c", 20)

        assertEquals("true", app.bridge.isSongDownloaded("a"))
        assertEquals("false", app.bridge.isSongDownloaded("b"))
        assertEquals("true", app.bridge.isSongDownloaded("c"))
    }

    @Test
    fun lyricsAreCachedAndBlankOnesAreNot() {
        // The lyric text is stored and read back unchanged.
        app.bridge.cacheLyric("s1", "[00:01.00]la la")
        assertEquals("[00:01.00]la la", app.bridge.getCachedLyric("s1"))
        // A whitespace-only lyric is not written: reading gives "" and no lyrics/s2.lrc exists.
        app.bridge.cacheLyric("s2", "  ")
        assertEquals("", app.bridge.getCachedLyric("s2"))
        assertFalse(File(app.filesDir, "lyrics/s2.lrc").exists())
    }
}
