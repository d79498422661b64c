/*
 * Downloads an update file over HTTPS into an "update" folder under the app's files directory,
 * resuming partial files when it can, and reports progress to the JavaScript side through polled
 * JSON. It can also fetch a text manifest, check the file's SHA-256 and hand the file to the
 * system package installer. The download task writes the volatile state fields,
 * getDownloadProgress reads them, and startDownload resets them before queuing work. Fetches,
 * downloads and hash checks all run one after another on a single background thread. The expected
 * order of calls is startDownload, then polling until the status is "done", "error" or
 * "cancelled", then verifyFileSha256 with the returned path, then installApk.
 */
package com.seltatro.updater

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.seltatro.specs.NativeHeadacheUpdaterSpec

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

@ReactModule(name = HeadacheUpdaterModule.MODULE_NAME)
class HeadacheUpdaterModule(reactContext: ReactApplicationContext) :
  NativeHeadacheUpdaterSpec(reactContext) {

  /**
   * A single thread runs work in the order it was submitted, so a hash check queued during a
   * download waits until that download ends.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Holds the flag of the newest download only. Each download task also keeps its own reference,
   * so cancelling touches only the download that is current.
   */
  @Volatile private var cancelled = AtomicBoolean(false)

  /**
   * Every openConnection call sets this, fetchText's included. Cancelling disconnects it so that a
   * read blocked on the network ends early.
   */
  @Volatile private var activeConnection: HttpURLConnection? = null

  /**
   * One of "idle", "downloading", "done", "error" or "cancelled", as getDownloadProgress reports
   * it.
   */
  @Volatile private var status: String = "idle"

  /**
   * Counts the bytes in the target file, including a resumed offset, not just the bytes of this
   * session.
   */
  @Volatile private var received: Long = 0

  /**
   * The full file size when the server states it, otherwise 0.
   */
  @Volatile private var total: Long = 0

  @Volatile private var lastError: String = ""

  /**
   * Stays empty until the status becomes "done".
   */
  @Volatile private var downloadedPath: String = ""

  /**
   * Resolves with the body as UTF-8 text. Any status outside 2xx rejects with the code in the
   * message, and redirects are followed, so the code checked is the final one.
   */
  override fun fetchText(url: String, promise: Promise) {
    executor.execute {
      var connection: HttpURLConnection? = null
      try {
        connection = openConnection(url, connectTimeoutMs = MANIFEST_CONNECT_TIMEOUT_MS)
        val code = connection.responseCode
        if (code !in 200..299) {
          throw IllegalStateException("服务器返回 HTTP $code")
        }
        val text = connection.inputStream.bufferedReader().use { it.readText() }
        promise.resolve(text)
      } catch (e: Exception) {
        promise.reject("E_FETCH_FAILED", e.message ?: "网络请求失败", e)
      } finally {
        connection?.disconnect()
      }
    }
  }

  /**
   * The promise resolves once the work is queued, not when it finishes. Success or failure shows
   * up only through getDownloadProgress.
   */
  override fun startDownload(requestJson: String, promise: Promise) {
    // Any running download is stopped and the state is reset before queuing. A progress poll made
    // right after this call therefore sees "downloading" with zero counts. Each download has its
    // own cancel flag, so the stopped one still sees itself cancelled.
    cancelCurrentDownload()
    val cancelled = AtomicBoolean(false)
    this.cancelled = cancelled
    status = "downloading"
    received = 0
    total = 0
    lastError = ""
    downloadedPath = ""

    executor.execute {
      var connection: HttpURLConnection? = null
      try {
        // A malformed request or a missing "url" or "fileName" throws here and ends as status
        // "error".
        val request = JSONObject(requestJson)
        val urlString = request.getString("url")
        val fileName = request.getString("fileName")
        val startOffset = request.optLong("offset", 0L)
        val expectedTotal = request.optLong("expectedTotal", 0L)

        val targetDir = File(reactApplicationContext.filesDir, UPDATE_DIR)
        if (!targetDir.exists() && !targetDir.mkdirs()) {
          throw IllegalStateException("无法创建下载目录")
        }
        // Only the last path segment is kept. For example "../x/app.apk" becomes "app.apk",
        // "a\\b.apk" becomes "b.apk", and "dir/" becomes "update.apk".
        val safeName = sanitizeFileName(fileName)
        val targetFile = File(targetDir, safeName)

        // 断点续传：只有硬盘上字节数 == 记录的偏移量，这个文件才是可靠的续传基础。
        // 不一致就从头来。
        val existingBytes = if (targetFile.exists()) targetFile.length() else 0L
        // Example: if the offset is 1000 and the file holds 1000 bytes, the download resumes at
        // 1000. If the file holds 1200 bytes, it restarts at 0, and the later 200 response
        // overwrites the file because append is false.
        var offset = if (startOffset > 0 && existingBytes == startOffset) startOffset else 0L

        // Each restart below uses up one attempt, so one call opens at most MAX_ATTEMPTS
        // connections.
        var attempt = 0
        while (true) {
          attempt++
          if (attempt > MAX_ATTEMPTS) {
            throw IllegalStateException("重试次数用尽，仍没能建立可用的下载连接")
          }
          connection = openConnection(urlString, rangeStart = if (offset > 0) offset else null)
          val code = connection.responseCode

          val append: Boolean
          when (code) {
            HttpURLConnection.HTTP_OK -> {
              // 不认识 Range 的服务器：老老实实从头开始整个接收。
              if (offset > 0) {
                connection.disconnect()
                offset = 0
                continue
              }
              append = false
              // contentLength is -1 when the server gives no length, which is stored as 0, meaning
              // unknown.
              total = if (connection.contentLength > 0) connection.contentLength.toLong() else 0
            }
            HttpURLConnection.HTTP_PARTIAL -> {
              // 续传成功。校验一下返回的区间确实接在我们的偏移量后面——
              // 服务器可能从 0 给起，拼起来就是坏文件。
              val range = parseContentRange(connection.getHeaderField("Content-Range"))
              if (range != null && range.start != offset) {
                connection.disconnect()
                offset = 0
                continue
              }
              append = true
              total = when {
                range != null && range.total > 0 -> range.total
                // Example: with offset 1000 and a Content-Length of 500, total is 1500.
                connection.contentLength > 0 -> connection.contentLength + offset
                else -> 0
              }
            }
            HTTP_RANGE_NOT_SATISFIABLE -> {
              // 我们要的区间超出了文件大小：本地文件多半比远端大——这是坏文件的信号，丢弃重来。
              if (offset <= 0) {
                throw IllegalStateException("服务器返回 HTTP 416（请求范围不合法）")
              }
              // The next pass sends no Range header, so it expects a 200 response that rewrites
              // the file from the start.
              targetFile.delete()
              offset = 0
              connection.disconnect()
              continue
            }
            else -> {
              throw IllegalStateException("服务器返回 HTTP $code")
            }
          }
          // Progress counts from the resume point, so the percentage reflects the whole file.
          received = offset

          BufferedInputStream(connection.inputStream).use { input ->
            FileOutputStream(targetFile, append).use { output ->
              val buffer = ByteArray(64 * 1024)
              while (true) {
                // Cancelling also disconnects the connection, so a blocked read may throw instead.
                // Either way the catch block decides the status from the flag.
                if (cancelled.get()) {
                  throw IllegalStateException("下载已取消")
                }
                val read = input.read(buffer)
                if (read < 0) {
                  break
                }
                output.write(buffer, 0, read)
                received += read
              }
              output.flush()
            }
          }

          // A 200 response with an empty body fails here.
          if (received <= 0) {
            throw IllegalStateException("下载到的文件是空的")
          }
          // When the server states no size, the manifest's expectedTotal is used instead. Example:
          // 800 bytes received, total 0, expectedTotal 1500 gives an "interrupted" error, and the
          // 800 bytes stay so the next call can pass offset 800.
          val effectiveTotal = if (total > 0) total else expectedTotal
          if (effectiveTotal > 0 && received < effectiveTotal) {
            // 流提前结束而没报错：保留已经到手的部分，下次点「重试」接着来。
            throw IllegalStateException(
              "下载中断（已下载 $received / $effectiveTotal 字节，点重试可以从断点继续）")
          }
          // Too many bytes, or a short file with no known size, is no base for resuming, so the
          // file is deleted.
          if (expectedTotal > 0 && received != expectedTotal) {
            targetFile.delete()
            throw IllegalStateException(
              "下载到的字节数与清单不符（收到 $received 字节，应为 $expectedTotal 字节）")
          }
          downloadedPath = targetFile.absolutePath
          status = "done"
          // Leaves both the retry loop and the task.
          return@execute
        }
      } catch (e: Exception) {
        // A download replaced by a later startDownload leaves the state to that one. Otherwise the
        // cancelled flag, not the exception type, decides between "cancelled" and "error".
        if (cancelled !== this.cancelled) return@execute
        if (cancelled.get()) {
          status = "cancelled"
          lastError = "下载已取消"
        } else {
          status = "error"
          lastError = e.message ?: "下载失败"
        }
      } finally {
        connection?.disconnect()
        // The field is cleared only while it still points at this task's connection, so a newer
        // download's connection is left alone.
        if (activeConnection === connection) {
          activeConnection = null
        }
      }
    }
    promise.resolve(null)
  }

  // 只读不写：返回本地已下载文件的字节数和路径。
  // 模块内部的续传判断照旧用「偏移量 == 文件大小」这一条防线。
  override fun getDownloadedFileInfo(fileName: String, promise: Promise) {
    // Runs on the caller's thread, not the executor, and only reads the file length.
    try {
      val targetFile = updateFile(fileName)
      val info = JSONObject()
      info.put("bytes", if (targetFile.exists()) targetFile.length() else 0L)
      info.put("path", targetFile.absolutePath)
      promise.resolve(info.toString())
    } catch (e: Exception) {
      promise.reject("E_FILE_INFO_FAILED", e.message ?: "读取下载状态失败", e)
    }
  }

  // 删除本地已下载的文件。
  override fun discardDownloadedFile(fileName: String, promise: Promise) {
    try {
      val targetFile = updateFile(fileName)
      if (targetFile.exists() && !targetFile.delete()) {
        // 文件删不掉要让 JS 侧知道。目录整个没有时 exists() 为 false，顺利到 resolve。
        promise.reject("E_DELETE_FAILED", "删除下载文件失败：${targetFile.absolutePath}")
        return
      }
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("E_DELETE_FAILED", e.message ?: "删除下载文件失败", e)
    }
  }

  /**
   * Empty error and path strings are sent as JSON null, so the JavaScript side can test for null.
   */
  override fun getDownloadProgress(promise: Promise) {
    try {
      val progress = JSONObject()
      progress.put("status", status)
      progress.put("received", received)
      progress.put("total", total)
      progress.put("error", if (lastError.isEmpty()) JSONObject.NULL else lastError)
      progress.put("path", if (downloadedPath.isEmpty()) JSONObject.NULL else downloadedPath)
      promise.resolve(progress.toString())
    } catch (e: Exception) {
      promise.reject("E_PROGRESS_FAILED", e.message ?: "读取下载进度失败", e)
    }
  }

  /**
   * Resolves at once. The status becomes "cancelled" only when the download task catches the
   * failure it causes.
   */
  override fun cancelDownload(promise: Promise) {
    cancelCurrentDownload()
    promise.resolve(null)
  }

  // 算已下载文件的 SHA-256 并与期望值比较（忽略大小写和首尾空白）。
  // 用 64KB 缓冲流式读，在模块的执行器线程上跑。
  override fun verifyFileSha256(path: String, expectedSha256: String, promise: Promise) {
    executor.execute {
      try {
        // The path is cut down to its last segment, so the absolute path from getDownloadProgress
        // maps back to the same file inside the update folder.
        val file = updateFile(path)
        if (!file.exists()) {
          promise.reject("E_FILE_MISSING", "文件不存在，无法校验：$path")
          return@execute
        }
        val actual = sha256Of(file)
        // The actual hash is lowercase hex, and the expected value is trimmed and compared
        // ignoring case.
        promise.resolve(actual.equals(expectedSha256.trim(), ignoreCase = true))
      } catch (e: Exception) {
        promise.reject("E_VERIFY_FAILED", e.message ?: "校验安装包失败", e)
      }
    }
  }

  private fun sha256Of(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Each byte is masked to 0–255 and written as two hex digits, which gives 64 characters.
    return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
  }

  override fun installApk(path: String, promise: Promise) {
    try {
      val file = updateFile(path)
      if (!file.exists()) {
        promise.reject("E_FILE_MISSING", "安装包不存在，可能已被系统清理：$path")
        return
      }

      // From Android 8 on, installing needs a per-app permission. Without it, this opens the
      // settings page and rejects, and the JavaScript side is expected to call again.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        !reactApplicationContext.packageManager.canRequestPackageInstalls()) {
        val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        settingsIntent.data = Uri.parse("package:${reactApplicationContext.packageName}")
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(settingsIntent)
        promise.reject(
          "E_PERMISSION_NEEDED",
          "已打开系统设置页。请允许「头痛日记」安装未知来源应用，然后回到这里再点一次安装。")
        return
      }

      // Throws unless a FileProvider with this authority is declared and its paths cover the
      // update folder.
      val uri = FileProvider.getUriForFile(
        reactApplicationContext,
        "${reactApplicationContext.packageName}.updateprovider",
        file)
      val installIntent = Intent(Intent.ACTION_VIEW)
      installIntent.setDataAndType(uri, "application/vnd.android.package-archive")
      // Lets the installer read the content URI, which it could not otherwise open.
      installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(installIntent)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("E_INSTALL_FAILED", e.message ?: "调起安装界面失败", e)
    }
  }

  // 交给系统处理程序打开链接。
  override fun openUrl(url: String, promise: Promise) {
    try {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("E_OPEN_URL_FAILED", e.message ?: "打开链接失败", e)
    }
  }

  private fun openConnection(
    url: String,
    connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
    rangeStart: Long? = null,
  ): HttpURLConnection {
    // The check ignores case and surrounding whitespace and applies to both manifest fetches and
    // downloads.
    if (!url.trim().lowercase().startsWith("https://")) {
      throw IllegalStateException("只允许 https 地址（明文 http 的地址可能被中间人篡改）")
    }
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.connectTimeout = connectTimeoutMs
    connection.readTimeout = READ_TIMEOUT_MS
    connection.requestMethod = "GET"
    connection.instanceFollowRedirects = true
    connection.setRequestProperty("Accept", "*/*")
    connection.setRequestProperty("Cache-Control", "no-cache")
    if (rangeStart != null && rangeStart > 0) {
      connection.setRequestProperty("Range", "bytes=$rangeStart-")
    }
    activeConnection = connection
    return connection
  }

  // 解析 Content-Range（格式 bytes start-end/total）。解析不了就返回 null——
  // 调用方会按「某些服务器不标 Content-Range」的可能来放行，再用大小校验兜底。
  private fun parseContentRange(header: String?): ByteRange? {
    if (header.isNullOrBlank()) return null
    // Example: "bytes 1000-1499/1500" gives start 1000, end 1499 and total 1500. A total of "*"
    // becomes 0.
    val match = Regex("""bytes\s+(\d+)-(\d+)/(\d+|\*)""").find(header) ?: return null
    val start = match.groupValues[1].toLongOrNull() ?: return null
    val end = match.groupValues[2].toLongOrNull() ?: return null
    val total = match.groupValues[3].toLongOrNull() ?: 0L
    return ByteRange(start, end, total)
  }

  private data class ByteRange(val start: Long, val end: Long, val total: Long)

  private fun cancelCurrentDownload() {
    /**
     * Sets the flag of the current download only. Flags handed to earlier downloads are already
     * set.
     */
    cancelled.set(true)
    try {
      activeConnection?.disconnect()
    } catch (_: Exception) {
    }
    activeConnection = null
  }

  // The downloaded file of this name, in UPDATE_DIR under filesDir.
  private fun updateFile(fileName: String): File =
    File(File(reactApplicationContext.filesDir, UPDATE_DIR), sanitizeFileName(fileName))

  private fun sanitizeFileName(name: String): String {
    // Backslashes count as separators, so Windows-style paths also reduce to their file name.
    val base = name.replace('\\', '/').substringAfterLast('/')
    return base.ifEmpty { "update.apk" }
  }

  companion object {
    const val MODULE_NAME = "HeadacheUpdater"

    // 清单是个小 JSON，连接超时设得短一些。大文件下载用 CONNECT_TIMEOUT_MS。
    private const val MANIFEST_CONNECT_TIMEOUT_MS = 5_000

    /**
     * Used for download connections, which are given longer to connect than manifest fetches.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000

    // 读超时：一次连接内两次读之间允许的最长间隔。
    private const val READ_TIMEOUT_MS = 30_000

    // 建立可用下载连接的尝试上限（续传被拒或区间不符时会从头重连），超限才报错。
    private const val MAX_ATTEMPTS = 3

    // HTTP 416：HttpURLConnection 没有这个常量。
    private const val HTTP_RANGE_NOT_SATISFIABLE = 416

    // filesDir 下存放下载文件的子目录。
    private const val UPDATE_DIR = "update"
  }
}
