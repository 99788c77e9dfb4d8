/*
 * Keeps a local cache of songs, cover images and lyrics in app-internal storage, with per-song
 * metadata held as one JSON object in SharedPreferences. A download streams into a .tmp file that
 * is renamed into place, then fetches the cover and writes the song's metadata entry. Cleanup
 * passes compare the song files against that metadata, removing strays or evicting entries with
 * the oldest cachedAt until a size limit holds. The metadata is parsed once and kept in memory,
 * and each write saves the whole object and then drops that copy. Metadata edits and cleanup run
 * under this manager's lock, and the downloading set keeps in-flight files out of orphan cleanup.
 */
package com.syvivik.twa

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 歌曲下载管理器
 * 管理歌曲本地缓存：下载、查询、删除、清理
 */
class SongDownloadManager(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "song_download_prefs"
        /**
         * The value is one JSON object keyed by songId, where each value is that song's metadata
         * object.
         */
        private const val PREFS_KEY_META = "meta" // JSON: {songId: {title,artist,...}}
    }

    // 下载目录：app 内部存储
    private val songsDir: File by lazy {
        File(context.filesDir, "songs").apply { if (!exists()) mkdirs() }
    }

    // 封面缓存目录：独立于歌曲文件，避免列表遍历时误匹配封面文件
    private val coversDir: File by lazy {
        File(context.filesDir, "covers").apply { if (!exists()) mkdirs() }
    }

    // 歌词缓存目录
    private val lyricsDir: File by lazy {
        File(context.filesDir, "lyrics").apply { if (!exists()) mkdirs() }
    }

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // 合并下载元数据读写到内存缓存，避免 N+1 解析
    private var cachedMeta: JSONObject? = null

    /**
     * Returns the cached object, or parses the stored string, using "{}" when the key is absent. A
     * malformed stored string makes the JSONObject constructor throw. Callers edit the returned
     * object in place, then save it and call invalidateMetaCache.
     */
    private fun getMeta(): JSONObject = cachedMeta ?: JSONObject(prefs.getString(PREFS_KEY_META, "{}") ?: "{}").also {
        cachedMeta = it
    }

    /**
     * The next getMeta reparses prefs, and apply() has already updated the in-memory preferences
     * it reads.
     */
    private fun invalidateMetaCache() { cachedMeta = null }

    // Songs being downloaded. cleanupOrphans leaves their files alone until the metadata is written.
    // Both, and the metadata's read-modify-writes, are guarded by this manager's lock.
    private val downloading = mutableSetOf<String>()

    /**
     * Rejects any name whose canonical path leaves dir, so "../x" fails require with
     * IllegalArgumentException. The trailing separator stops a sibling such as "songs2" from
     * passing a prefix check against "songs".
     */
    private fun fileIn(dir: File, name: String): File {
        val file = File(dir, name)
        val basePath = dir.canonicalPath + File.separator
        require(file.canonicalPath.startsWith(basePath)) { "Invalid file name: $name" }
        return file
    }

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    // ── 查询 ──

    fun getLocalFile(songId: String): File = fileIn(songsDir, "$songId.mp3")

    /**
     * A zero-length file counts as not downloaded.
     */
    fun isDownloaded(songId: String): Boolean {
        val f = getLocalFile(songId)
        return f.exists() && f.length() > 0
    }

    /**
     * Returns an empty string when the song is not cached.
     */
    fun getLocalFilePath(songId: String): String {
        val f = getLocalFile(songId)
        return if (f.exists() && f.length() > 0) f.absolutePath else ""
    }

    // ── 下载 ──

    /**
     * 原子下载：先写 .tmp，成功后 rename 为正式文件
     * [url] 下载地址
     * [headers] HTTP 请求头
     * [metaJson] 歌曲元数据 JSON
     */
    suspend fun downloadSong(
        songId: String,
        url: String,
        headers: Map<String, String>,
        metaJson: String
    ): Long = withContext(Dispatchers.IO) {
        // An existing non-empty file returns its size with no request, and its metadata is left
        // unchanged.
        val targetFile = getLocalFile(songId)
        if (targetFile.exists() && targetFile.length() > 0) {
            return@withContext targetFile.length()
        }

        val requestBuilder = Request.Builder().url(url)
        headers.forEach { (k, v) -> requestBuilder.header(k, v) }
        val tmpFile = fileIn(songsDir, "$songId.mp3.tmp")
        // The id is registered before the .tmp file exists, so cleanupOrphans never deletes it
        // midway.
        synchronized(this@SongDownloadManager) { downloading.add(songId) }
        // The outer finally removes the id from downloading on success and on every failure.
        try {
            try {
                okHttpClient.newCall(requestBuilder.build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        throw Exception("下载失败 (${response.code})")
                    }
                    val body = response.body ?: throw Exception("下载响应为空")
                    val input = body.byteStream()
                    tmpFile.outputStream().use { out -> input.copyTo(out) }
                }
                // 原子替换：rename 在 Android 文件系统中是原子操作
                if (!tmpFile.renameTo(targetFile)) {
                    // When rename fails, the data is copied over the target and the temp file is
                    // removed.
                    tmpFile.copyTo(targetFile, true)
                    tmpFile.delete()
                }
            } catch (e: Exception) {
                // Any failure in the request, the write or the rename deletes the temp file, and
                // the exception reaches the caller.
                tmpFile.delete()
                throw e
            }

            // 下载封面（解析一次复用）
            val meta = JSONObject(metaJson)
            val coverUrl = try { meta.optString("coverUrl", "") } catch (_: Exception) { "" }
            val localCoverPath = if (coverUrl.isNotBlank()) {
                // downloadCover returns "" on failure, so a missing cover never fails the song
                // download.
                downloadCover(songId, coverUrl, headers)
            } else ""

            // 更新元数据（包含歌名、歌手等，供离线时列表展示）
            meta.put("size", targetFile.length())
            meta.put("cachedAt", System.currentTimeMillis())
            if (localCoverPath.isNotBlank()) {
                meta.put("localCoverPath", localCoverPath)
            }
            // The metadata is read, modified and written under the lock so concurrent downloads
            // keep each other's entries. This happens before finally clears downloading, as
            // cleanupOrphans requires.
            synchronized(this@SongDownloadManager) {
                val allMeta = getMeta()
                allMeta.put(songId, meta)
                prefs.edit().putString(PREFS_KEY_META, allMeta.toString()).apply()
                invalidateMetaCache()
            }

            targetFile.length()
        } finally {
            synchronized(this@SongDownloadManager) { downloading.remove(songId) }
        }
    }

    // ── 清理孤儿文件 ──

    /**
     * 删除 songsDir 中元数据里不存在的 .mp3 文件（孤儿文件）及残留的 .tmp 文件
     * 放在 listDownloads 中自动调用，每列表加载时执行一次
     */
    @Synchronized
    fun cleanupOrphans() {
        try {
            val meta = getMeta()
            songsDir.listFiles()?.forEach { file ->
                val name = file.name
                // Both "abc.mp3" and "abc.mp3.tmp" reduce to "abc" here and are skipped while abc
                // is downloading.
                if (name.removeSuffix(".tmp").removeSuffix(".mp3") in downloading) return@forEach
                // Any other .tmp comes from a download that failed or was interrupted. It is
                // deleted before the suffix strip, because "x.mp3.tmp" would otherwise turn into
                // the id "x.mp3.tmp".
                if (name.endsWith(".tmp")) { file.delete(); return@forEach }
                val songId = name.removeSuffix(".mp3")
                // Any other file whose name (minus ".mp3") is not a key in the metadata is removed,
                // so a download must be recorded in prefs before it leaves downloading.
                if (songId.isNotEmpty() && !meta.has(songId)) {
                    file.delete()
                }
            }
        } catch (_: Exception) {
        }
    }

    // ── 列表 ──

    @Synchronized
    fun listDownloads(): String {
        // The nested call takes the same monitor, which is reentrant.
        cleanupOrphans()
        val meta = getMeta()
        val arr = JSONArray()
        // Entries whose file is missing or empty are left out of the result but stay in the
        // metadata. getJSONObject throws if a value is not an object.
        meta.keys().forEach { songId ->
            val obj = meta.getJSONObject(songId)
            val file = getLocalFile(songId)
            if (file.exists() && file.length() > 0) {
                val item = JSONObject()
                item.put("songId", songId)
                item.put("title", obj.optString("title", ""))
                item.put("artist", obj.optString("artist", ""))
                item.put("albumName", obj.optString("albumName", ""))
                item.put("coverUrl", obj.optString("coverUrl", ""))
                item.put("localCoverPath", obj.optString("localCoverPath", ""))
                item.put("fileUrl", obj.optString("fileUrl", ""))
                // When size is absent, the actual file length is used.
                item.put("size", obj.optLong("size", file.length()))
                item.put("cachedAt", obj.optLong("cachedAt", 0L))
                arr.put(item)
            }
        }
        return arr.toString()
    }

    @Synchronized
    fun getTotalSize(): Long {
        var total = 0L
        // Only song files that have metadata entries are counted; covers and lyrics are not.
        getMeta().keys().forEach { songId ->
            val f = getLocalFile(songId)
            if (f.exists()) total += f.length()
        }
        return total
    }

    // ── 删除 ──

    @Synchronized
    fun removeDownload(songId: String) {
        val file = getLocalFile(songId)
        if (file.exists()) file.delete()

        // 清理封面缓存（支持 .jpg/.png 双格式）
        for (ext in arrayOf("jpg", "png")) {
            val cf = fileIn(coversDir, "$songId.$ext")
            if (cf.exists()) cf.delete()
        }

        // 清理歌词缓存
        val lf = fileIn(lyricsDir, "$songId.lrc")
        if (lf.exists()) lf.delete()

        // The metadata entry is removed even when no file existed.
        val meta = getMeta()
        meta.remove(songId)
        prefs.edit().putString(PREFS_KEY_META, meta.toString()).apply()
        invalidateMetaCache()
    }

    @Synchronized
    fun clearAllDownloads() {
        songsDir.listFiles()?.forEach { it.delete() }
        coversDir.listFiles()?.forEach { it.delete() }
        lyricsDir.listFiles()?.forEach { it.delete() }
        // After the key is removed, getMeta yields an empty object.
        prefs.edit().remove(PREFS_KEY_META).apply()
        invalidateMetaCache()
    }

    // ── 自动清理 ──

    @Synchronized
    fun cleanupBySize(maxSizeMB: Int) {
        // The Long factor keeps the math in Long, so 500 MB gives 524,288,000 bytes without Int
        // overflow.
        val maxBytes = maxSizeMB * (1024 * 1024L)
        var currentSize = getTotalSize()
        if (currentSize <= maxBytes) return

        val meta = getMeta()
        val entries = mutableListOf<Pair<String, Long>>()
        meta.keys().forEach { songId ->
            val obj = meta.getJSONObject(songId)
            entries.add(songId to obj.optLong("cachedAt", 0L))
        }
        // The sort is ascending by cachedAt, so the oldest entries are evicted first and an entry
        // with no cachedAt (read as 0) goes before all of them.
        if (entries.size > 1) entries.sortBy { it.second }

        for ((songId, _) in entries) {
            removeDownload(songId)
            // The size is recomputed after each removal. If the limit is still exceeded, every
            // entry is removed in turn.
            currentSize = getTotalSize()
            if (currentSize <= maxBytes) break
        }
    }

    /**
     * 缓存总量 = 歌曲 + 封面 + 歌词（全部文件，非仅 metadata 中的歌曲）
     */
    fun getTotalCacheSize(): Long {
        // Every file in the covers and lyrics directories is counted, including those with no
        // metadata entry.
        var total = getTotalSize()
        for (dir in listOf(coversDir, lyricsDir)) {
            dir.listFiles()?.forEach { f ->
                if (f.isFile) total += f.length()
            }
        }
        return total
    }

    // ── 播放缓存 ──

    /**
     * 播放时自动缓存歌曲
     * @param cacheLimitMB 当前缓存大小上限
     */
    suspend fun cacheSongOnPlay(
        songId: String,
        url: String,
        headers: Map<String, String>,
        metaJson: String,
        cacheLimitMB: Int
    ) {
        withContext(Dispatchers.IO) {
            // A cache hit refreshes cachedAt, so the song moves to the end of the eviction order.
            if (isDownloaded(songId)) {
                touchSong(songId)
                return@withContext
            }

            try {
                downloadSong(songId, url, headers, metaJson)
            } catch (_: Exception) {
                return@withContext
            }

            try {
                // The new song has the newest cachedAt, so it is evicted last. If it alone exceeds
                // the limit, it is removed too.
                cleanupBySize(cacheLimitMB)
            } catch (_: Exception) {
                // 清理失败不阻断下载结果返回
            }
        }
    }

    /** 更新歌曲缓存时间 */
    @Synchronized
    fun touchSong(songId: String) {
        val meta = getMeta()
        // Ids with no metadata entry are ignored.
        if (!meta.has(songId)) return
        try {
            val obj = meta.getJSONObject(songId)
            obj.put("cachedAt", System.currentTimeMillis())
            meta.put(songId, obj)
            prefs.edit().putString(PREFS_KEY_META, meta.toString()).apply()
            invalidateMetaCache()
        } catch (_: Exception) {
        }
    }

    // ── 封面缓存 ──

    private fun getCoverFile(songId: String): File {
        // A non-empty .jpg wins. Otherwise the .png path is returned even if that file is absent,
        // so callers must check it exists.
        val jpg = fileIn(coversDir, "$songId.jpg")
        if (jpg.exists() && jpg.length() > 0) return jpg
        return fileIn(coversDir, "$songId.png")
    }

    fun getLocalCoverPath(songId: String): String {
        val f = getCoverFile(songId)
        return if (f.exists() && f.length() > 0) f.absolutePath else ""
    }

    /** 下载单曲封面到本地，返回文件路径，失败返回空串 */
    suspend fun downloadCover(
        songId: String,
        coverUrl: String,
        headers: Map<String, String>
    ): String = withContext(Dispatchers.IO) {
        if (coverUrl.isBlank()) return@withContext ""
        // 已缓存则直接返回
        val existing = getCoverFile(songId)
        // A non-empty cached cover is reused without a request.
        if (existing.exists() && existing.length() > 0) return@withContext existing.absolutePath

        try {
            val requestBuilder = Request.Builder().url(coverUrl)
            headers.forEach { (k, v) -> requestBuilder.header(k, v) }
            okHttpClient.newCall(requestBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) return@withContext ""
                val body = response.body ?: return@withContext ""

                // 根据 Content-Type 选择文件后缀
                val contentType = response.header("Content-Type")?.lowercase() ?: ""
                // For example, "image/png" gives png, and any other type or a missing header gives
                // jpg.
                val ext = if (contentType.contains("png")) "png" else "jpg"
                val file = fileIn(coversDir, "$songId.$ext")
                val input = body.byteStream()
                try {
                    file.outputStream().use { out -> input.copyTo(out) }
                } catch (e: Exception) {
                    // A cover cut off midway is removed, so it is never returned as cached.
                    file.delete()
                    throw e
                }
                file.absolutePath
            }
        } catch (_: Exception) {
            ""
        }
    }

    // ── 歌词缓存 ──

    private fun getLyricFile(songId: String) = fileIn(lyricsDir, "$songId.lrc")

    /** 保存歌词原文到缓存文件 */
    fun cacheLyric(songId: String, lyricText: String) {
        // Blank text is not written, so an existing lyric file is kept.
        if (lyricText.isBlank()) return
        try {
            // Overwrites any earlier lyric file; write errors are ignored.
            getLyricFile(songId).writeText(lyricText)
        } catch (_: Exception) {
        }
    }

    /** 读取歌词缓存文件全部文本，无则返回空串 */
    fun getCachedLyric(songId: String): String {
        val f = getLyricFile(songId)
        // An empty file counts as no cached lyric.
        if (!f.exists() || f.length() <= 0) return ""
        return try {
            f.readText()
        } catch (_: Exception) {
            ""
        }
    }
}
