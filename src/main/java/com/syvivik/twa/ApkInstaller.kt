package com.syvivik.twa

import android.content.Intent
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * APK 更新安装器
 *
 * 下载 APK 到 res/xml/file_paths 共享的 cacheDir/apk，按需校验 MD5，再交给系统安装器；
 * 进度与错误通过 window.__nativePlayerEvents 回调网页
 */
class ApkInstaller(
    private val activity: MainActivity,
    private val webView: WebView
) {

    private val okHttpClient = OkHttpClient()

    /** [md5] 为 null 时不校验 */
    fun install(downloadUrl: String, md5: String?) {
        thread {
            val apkFile = File(File(activity.cacheDir, "apk").apply { mkdirs() }, "update.apk")
            try {
                // 覆盖上一次下载
                apkFile.delete()
                val digest = MessageDigest.getInstance("MD5")
                okHttpClient.newCall(Request.Builder().url(downloadUrl).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("下载失败 (${response.code})")
                    val body = response.body ?: throw IOException("下载响应为空")
                    val total = body.contentLength()
                    var received = 0L
                    var lastPercent = -1
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    body.byteStream().use { input ->
                        apkFile.outputStream().use { out ->
                            while (true) {
                                val n = input.read(buffer)
                                if (n < 0) break
                                out.write(buffer, 0, n)
                                digest.update(buffer, 0, n)
                                received += n
                                // 长度未知时不报进度；同一百分比只报一次
                                val percent = if (total > 0) (received * 100 / total).toInt() else -1
                                if (percent > lastPercent) {
                                    lastPercent = percent
                                    evaluateJs("window.__nativePlayerEvents.onApkDownloadProgress($percent)")
                                }
                            }
                        }
                    }
                }
                val actualMd5 = digest.digest().joinToString("") { "%02x".format(it) }
                if (md5 != null && !actualMd5.equals(md5.trim(), ignoreCase = true)) {
                    throw IOException("MD5 校验失败")
                }
                activity.runOnUiThread { startInstaller(apkFile) }
            } catch (e: Exception) {
                apkFile.delete()
                val msg = e.message ?: "下载失败"
                evaluateJs("window.__nativePlayerEvents.onApkDownloadError(${JSONObject.quote(msg)})")
            }
        }
    }

    private fun startInstaller(apkFile: File) {
        // 尚未允许安装未知应用时，checkInstallPermission 已把用户带到设置页
        if (!activity.checkInstallPermission()) return
        val uri = FileProvider.getUriForFile(activity, "com.syvivik.twa.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }

    private fun evaluateJs(script: String) {
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }
}
