/*
 * Connects page JavaScript to native playback, app settings and downloaded-song storage. Playback
 * calls go to `MediaService` static starters, while settings and storage calls go to the activity
 * and its `songDownloadManager`. Every query returns text through `toString`, so the page gets
 * strings such as "true" or "512". Downloads and play-time caching run as coroutines in
 * `serviceScope`, so the bridge call returns at once. Completion or error reaches the page later
 * through `evaluateJs`. `cancel()` ends that scope.
 */
package com.syvivik.twa

import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * JS 与 Android 交互桥
 *
 * 将 WebView 的 JS 调用转发给 MediaService / SongDownloadManager，
 * 并通过 evaluateJavascript 回调 window.__nativePlayerEvents
 */
class JsBridge(
    private val activity: MainActivity,
    private val webView: WebView
) {

    /**
     * Only `getBridgeVersion` reads this value, so the page can check which bridge it is talking
     * to.
     */
    companion object {
        private const val BRIDGE_VERSION = "1.3.0"
    }

    /** 协程作用域（SupervisorJob + IO），由 cancel() 取消 */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var cachedDownloadList = ""
    private var downloadListVersion = -1

    // ==================== 公开 @JavascriptInterface 方法 ====================

    /**
     * 加载并播放音频
     * JS: nativePlayer.loadAndPlay(url, headersJson, startTimeMs)
     */
    @JavascriptInterface
    fun loadAndPlay(url: String, headersJson: String, startTimeMs: Long) {
        // The WebView is handed to `MediaService` on every load, before the load request itself.
        MediaService.attachWebView(webView)
        MediaService.startLoadAndPlay(activity, url, headersJson, startTimeMs)
    }

    @JavascriptInterface
    fun play() {
        MediaService.startPlay(activity)
    }

    @JavascriptInterface
    fun pause() {
        MediaService.startPause(activity)
    }

    @JavascriptInterface
    fun seek(ms: Long) {
        // The position is passed on unchanged, in milliseconds, with no range check here.
        MediaService.startSeek(activity, ms)
    }

    /**
     * 设置本地播放器音量
     * 通过 MediaService.startSetVolume 转发给 MediaService
     * JS: nativePlayer.setVolume(volume)
     */
    @JavascriptInterface
    fun setVolume(volume: Float) {
        MediaService.startSetVolume(activity, volume)
    }

    @JavascriptInterface
    fun unload() {
        MediaService.startUnload(activity)
    }

    /**
     * 预加载下一首
     * JS: nativePlayer.preloadNext(nextUrl, headersJson)
     */
    @JavascriptInterface
    fun preloadNext(url: String, headersJson: String) {
        MediaService.startPreloadNext(activity, url, headersJson)
    }

    /**
     * 设置锁屏界面显示信息，转发给 MediaService
     * JS: nativePlayer.setMetadata(title, artist, coverUrl)
     */
    @JavascriptInterface
    fun setMetadata(title: String, artist: String, coverUrl: String) {
        MediaService.startSetMetadata(activity, title, artist, coverUrl)
    }

    /**
     * 下载并安装 APK
     * JS 调用: nativePlayer.installApk(downloadUrl, md5)
     * 空白或 "null" 的 md5 视为未提供
     */
    @JavascriptInterface
    fun installApk(downloadUrl: String, md5: String?) {
        // A null, blank or literal "null" md5 all become null, so "" and "null" are treated alike,
        // while "a1b2" passes through unchanged.
        val cleanMd5 = if (md5.isNullOrBlank() || md5 == "null") null else md5
        // A new `ApkInstaller` is built for each call, so nothing from an earlier install is
        // reused here.
        ApkInstaller(activity, webView).install(downloadUrl, cleanMd5)
    }

    /**
     * 退出 App
     * JS 调用: nativePlayer.exitApp()
     */
    @JavascriptInterface
    fun exitApp() {
        // `finishAffinity` finishes this activity and the activities below it in the task that
        // share its affinity.
        activity.finishAffinity()
    }

    /**
     * 获取状态栏高度（物理像素）— API 30+ 使用 WindowInsets，低版本读取系统 dimen 资源
     * JS 调用: nativePlayer.getStatusBarHeight()
     */
    @JavascriptInterface
    fun getStatusBarHeight(): String {
        // On API 30 and up, the top status-bar inset is read. `rootWindowInsets` is null until the
        // view is attached, and the elvis operator then yields 0.
        val heightPx = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            activity.window?.decorView?.rootWindowInsets
                ?.getInsets(android.view.WindowInsets.Type.statusBars())
                ?.top ?: 0
        } else {
            // `getIdentifier` returns 0 when the system dimen is missing, which the check below
            // turns into a height of 0.
            val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resId > 0) activity.resources.getDimensionPixelSize(resId) else 0
        }
        return heightPx.toString()
    }

    /**
     * 获取导航栏高度（物理像素）— API 30+ 使用 WindowInsets，低版本读取系统 dimen 资源
     * JS 调用: nativePlayer.getNavigationBarHeight()
     */
    @JavascriptInterface
    fun getNavigationBarHeight(): String {
        // This mirrors `getStatusBarHeight`, but reads the bottom inset of the navigation bars.
        val heightPx = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            activity.window?.decorView?.rootWindowInsets
                ?.getInsets(android.view.WindowInsets.Type.navigationBars())
                ?.bottom ?: 0
        } else {
            // A missing resource gives 0, just as in the status-bar case.
            val resId = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (resId > 0) activity.resources.getDimensionPixelSize(resId) else 0
        }
        return heightPx.toString()
    }

    /**
     * 设置音频缓存大小（MB），无法解析时默认 500
     * JS 调用: nativePlayer.setCacheSizeMB(sizeMB)
     */
    @JavascriptInterface
    fun setCacheSizeMB(mb: String) {
        // Only plain integer text parses. "1024" gives 1024, while "abc" or " 500" falls back to
        // `DEFAULT_CACHE_SIZE_MB`. No bounds are checked here.
        val size = mb.toIntOrNull() ?: MainActivity.DEFAULT_CACHE_SIZE_MB
        activity.setCacheSizeMB(size)
    }

    /**
     * 获取当前缓存大小限制（MB）
     * JS 调用: nativePlayer.getCacheSizeMB()
     */
    @JavascriptInterface
    fun getCacheSizeMB(): String {
        return activity.getCacheSizeMB().toString()
    }

    /**
     * 获取当前实际总磁盘占用大小（MB）
     * JS 调用: nativePlayer.getTotalCacheSizeMB()
     */
    @JavascriptInterface
    fun getTotalCacheSizeMB(): String {
        return activity.getTotalCacheSizeMB().toString()
    }

    /**
     * 查询锁屏播放器是否开启
     * JS 调用: nativePlayer.isLockScreenPlayerEnabled()
     */
    @JavascriptInterface
    fun isLockScreenPlayerEnabled(): String {
        return activity.isLockScreenPlayerEnabled().toString()
    }

    /**
     * 锁屏播放器开关，无法解析时默认开启
     * JS 调用: nativePlayer.setLockScreenPlayerEnabled(bEnable)
     */
    @JavascriptInterface
    fun setLockScreenPlayerEnabled(enabled: String) {
        // `toBooleanStrictOrNull` accepts only the exact strings "true" and "false". Input such as
        // "TRUE" or "1" gives null, so the player is enabled.
        val bEnable = enabled.toBooleanStrictOrNull() ?: true
        activity.setLockScreenPlayerEnabled(bEnable)
    }

    /**
     * 下载歌曲，完成或失败时回调 onDownloadComplete / onDownloadError
     * JS 调用: nativePlayer.downloadSong(songId, url, headersJson, metaJson)
     */
    @JavascriptInterface
    fun downloadSong(songId: String, url: String, headersJson: String, metaJson: String) {
        // 已下载 → 直接回调完成
        val sdm = activity.songDownloadManager
        // A song already on disk skips the network entirely. The page is told it is complete at
        // once, with the local file's length in bytes.
        if (sdm.isDownloaded(songId)) {
            val file = sdm.getLocalFile(songId)
            // `JSONObject.quote` turns the id into a quoted, escaped JS string literal, so quotes
            // in an id cannot break the script.
            evaluateJs("window.__nativePlayerEvents.onDownloadComplete(${JSONObject.quote(songId)}, ${file.length()})")
            return
        }

        // Headers come from a flat JSON object, and blank text counts as "{}". Any parse error is
        // swallowed, so the download proceeds with the headers put so far, or none if the text was
        // not a JSON object.
        val headers = mutableMapOf<String, String>().apply {
            try {
                val trimmed = if (headersJson.isBlank()) "{}" else headersJson
                val json = JSONObject(trimmed)
                json.keys().forEach { key -> put(key, json.getString(key)) }
            } catch (_: Exception) {}
        }
        // The coroutine runs on the IO dispatcher, so the JS caller is not blocked by the
        // transfer.
        serviceScope.launch {
            try {
                // The byte count returned by the manager is the value reported to
                // `onDownloadComplete`.
                val size = sdm.downloadSong(songId, url, headers, metaJson)
                evaluateJs("window.__nativePlayerEvents.onDownloadComplete(${JSONObject.quote(songId)}, $size)")
            } catch (e: Exception) {
                // An exception with no message is reported with a fixed fallback text. The message
                // is quoted like the id before it goes into the script.
                val msg = e.message ?: "下载失败"
                evaluateJs("window.__nativePlayerEvents.onDownloadError(${JSONObject.quote(songId)}, ${JSONObject.quote(msg)})")
            }
        }
    }

    // ==================== 本地下载歌曲接口 ====================

    /**
     * 查询歌曲是否已下载到私有目录
     * JS 调用: nativePlayer.isSongDownloaded(songId)
     */
    @JavascriptInterface
    fun isSongDownloaded(songId: String): String {
        // The Boolean reaches JS as the string "true" or "false".
        return activity.songDownloadManager.isDownloaded(songId).toString()
    }

    /**
     * 获取已下载歌曲的本地文件路径
     * JS 调用: nativePlayer.getLocalSongPath(songId)
     */
    @JavascriptInterface
    fun getLocalSongPath(songId: String): String {
        return activity.songDownloadManager.getLocalFilePath(songId)
    }

    /**
     * 获取已下载歌曲列表
     * JS 调用: nativePlayer.listDownloadedSongs()
     */
    @JavascriptInterface
    fun listDownloadedSongs(): String {
        return activity.songDownloadManager.listDownloads()
    }

    /**
     * 获取已下载歌曲总大小（字节）
     * JS 调用: nativePlayer.getDownloadedTotalSize()
     */
    @JavascriptInterface
    fun getDownloadedTotalSize(): String {
        return activity.songDownloadManager.getTotalSize().toString()
    }

    /**
     * 删除一首已下载歌曲
     * JS 调用: nativePlayer.removeDownloadedSong(songId)
     */
    @JavascriptInterface
    fun removeDownloadedSong(songId: String) {
        activity.songDownloadManager.removeDownload(songId)
    }

    /**
     * 删除所有已下载歌曲
     * JS 调用: nativePlayer.clearAllDownloadedSongs()
     */
    @JavascriptInterface
    fun clearAllDownloadedSongs() {
        activity.songDownloadManager.clearAllDownloads()
    }

    /**
     * 播放时自动缓存 — 静默缓存，不通知 JS，按当前缓存大小限制缓存
     * JS 调用: nativePlayer.cacheSongOnPlay(songId, url, headersJson, metaJson)
     */
    @JavascriptInterface
    fun cacheSongOnPlay(songId: String, url: String, headersJson: String, metaJson: String) {
        val sdm = activity.songDownloadManager
        // Headers are parsed exactly as in `downloadSong`, with the same silent fallback.
        val headers = mutableMapOf<String, String>().apply {
            try {
                val trimmed = if (headersJson.isBlank()) "{}" else headersJson
                val json = JSONObject(trimmed)
                json.keys().forEach { key -> put(key, json.getString(key)) }
            } catch (_: Exception) {}
        }
        // This work is fire-and-forget. Nothing is sent back to the page on success or failure.
        serviceScope.launch {
            // The cache limit is read when the coroutine runs, so a `setCacheSizeMB` call made
            // just before it takes effect.
            sdm.cacheSongOnPlay(songId, url, headers, metaJson, activity.getCacheSizeMB())
        }
    }

    /**
     * 命中缓存时通知下载管理器更新该歌曲的使用记录
     * JS 调用: nativePlayer.touchCachedSong(songId)
     */
    @JavascriptInterface
    fun touchCachedSong(songId: String) {
        activity.songDownloadManager.touchSong(songId)
    }

    /**
     * 手动重试加载网页
     * JS 调用: nativePlayer.retryConnection()
     */
    @JavascriptInterface
    fun retryConnection() {
        activity.retryLoadWebUrl()
    }

    /**
     * 检查当前网络是否可用
     * JS 调用: nativePlayer.isOnline()
     */
    @JavascriptInterface
    fun isOnline(): String {
        return activity.isNetworkAvailable().toString()
    }

    /**
     * 获取本地封面文件路径
     * JS 调用: nativePlayer.getLocalCoverPath(songId)
     */
    @JavascriptInterface
    fun getLocalCoverPath(songId: String): String {
        return activity.songDownloadManager.getLocalCoverPath(songId)
    }

    /**
     * 缓存歌词文本（LRC 格式）
     * JS 调用: nativePlayer.cacheLyric(songId, lyricText)
     */
    @JavascriptInterface
    fun cacheLyric(songId: String, lyricText: String) {
        activity.songDownloadManager.cacheLyric(songId, lyricText)
    }

    /**
     * 获取缓存的歌词文本。
     * JS 调用: nativePlayer.getCachedLyric(songId)
     */
    @JavascriptInterface
    fun getCachedLyric(songId: String): String {
        return activity.songDownloadManager.getCachedLyric(songId)
    }

    /**
     * The build's version code is returned as decimal text.
     */
    @JavascriptInterface
    fun getAppVersionCode(): String = BuildConfig.VERSION_CODE.toString()

    @JavascriptInterface
    fun getBridgeVersion(): String = BRIDGE_VERSION

    // ==================== 内部辅助 ====================

    fun evaluateJs(script: String) {
        // `evaluateJavascript` has to run on the WebView's thread, while bridge methods and IO
        // coroutines call in from other threads, so the script is posted. The null callback
        // discards the script's result.
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Cancelling the scope cancels its running coroutines. Any `launch` after this gets an
     * already-cancelled job, so later downloads and caching do not run.
     */
    fun cancel() {
        serviceScope.cancel()
    }
}
