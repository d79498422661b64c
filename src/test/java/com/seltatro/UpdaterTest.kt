/*
 * Checks HeadacheUpdater against a local HTTPS UpdateServer, whose certificate becomes the default
 * trust for HttpsURLConnection before each test. It covers fetching text over https only and
 * downloading an APK into filesDir/update, with progress polled until the status leaves
 * downloading. It also covers resuming from a partial file through a Range header, size checks and
 * cancelling, a download replacing a running one, SHA-256 checks and discarding, and installing
 * through the FileProvider or asking for the install permission.
 */
package com.seltatro

import android.content.Intent
import android.provider.Settings
import com.seltatro.specs.NativeHeadacheUpdaterSpec
import com.seltatro.stubs.UpdateServer
import java.io.File
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import okhttp3.tls.HandshakeCertificates
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
  private val app = RuntimeEnvironment.getApplication()
  private val server = UpdateServer()
  /**
   * Content varies with position, so bytes placed at a wrong offset on resume fail
   * assertArrayEquals.
   */
  private val apk = ByteArray(300_000) { (it * 31 % 251).toByte() }
  /**
   * Registered when the test instance is built, so each test has its own server and URL.
   */
  private val apkUrl = server.serve("/app-1.2.apk", apk)
  /**
   * Where the module is expected to place a download named app-1.2.apk.
   */
  private val target = File(app.filesDir, "update/app-1.2.apk")

  @Before
  fun trustTheServer() {
    // Replaces the process-wide default socket factory so HTTPS connections trust the server's
    // test certificate only.
    HttpsURLConnection.setDefaultSSLSocketFactory(
      HandshakeCertificates.Builder().addTrustedCertificate(server.certificate.certificate).build().sslSocketFactory())
  }

  @After
  fun stopTheServer() = server.close()

  /**
   * Every call waits for its promise, running the main looper meanwhile, before returning it.
   */
  private fun call(block: NativeHeadacheUpdaterSpec.(RecordingPromise) -> Unit): RecordingPromise {
    val promise = RecordingPromise()
    module<NativeHeadacheUpdaterSpec>("HeadacheUpdater").block(promise)
    return promise.await()
  }

  private fun progress() = JSONObject(call { getDownloadProgress(it) }.value as String)

  /**
   * Starts a download, cancels it at once if asked, then polls progress every 10 ms until the
   * status is no longer downloading and returns that last snapshot. The default expectedTotal is
   * the true size.
   */
  private fun download(offset: Long = 0, expectedTotal: Long = apk.size.toLong(), cancel: Boolean = false): JSONObject {
    val request = JSONObject().put("url", apkUrl).put("fileName", "app-1.2.apk").put("offset", offset).put("expectedTotal", expectedTotal)
    call { startDownload(request.toString(), it) }
    if (cancel) call { cancelDownload(it) }
    var progress = progress()
    while (progress.getString("status") == "downloading") {
      Thread.sleep(10)
      progress = progress()
    }
    return progress
  }

  /**
   * Puts bytes where a partly downloaded file would lie, creating the update folder first.
   */
  private fun partial(bytes: ByteArray) {
    target.parentFile!!.mkdirs()
    target.writeBytes(bytes)
  }

  @Test
  fun fetchTextGivesTheBodyOfHttpsUrlsOnly() {
    val manifest = "{\"version\":\"1.2\",\"notes\":\"修复提醒\"}"
    assertEquals(manifest, call { fetchText(server.serve("/latest.json", manifest.toByteArray()), it) }.value)
    // Plain http is refused even though the same server would answer it, and a path the server
    // doesn't serve fails too, both as E_FETCH_FAILED.
    assertEquals("E_FETCH_FAILED", call { fetchText(apkUrl.replace("https:", "http:"), it) }.code)
    assertEquals("E_FETCH_FAILED", call { fetchText(apkUrl.replace(".apk", ".zip"), it) }.code)
  }

  @Test
  fun downloadsVerifiesAndDiscardsTheFile() {
    val done = download()
    assertEquals("done", done.getString("status"))
    assertEquals(apk.size, done.getInt("received"))
    assertEquals(apk.size, done.getInt("total"))
    assertEquals(target.absolutePath, done.getString("path"))
    assertArrayEquals(apk, target.readBytes())

    val info = JSONObject(call { getDownloadedFileInfo("app-1.2.apk", it) }.value as String)
    assertEquals(apk.size, info.getInt("bytes"))
    assertEquals(target.absolutePath, info.getString("path"))

    // The expected hash is upper-case hex wrapped in a space and a newline, so verification trims
    // whitespace and accepts upper case; 64 zeros is a well-formed hash that doesn't match.
    val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
    assertEquals(true, call { verifyFileSha256("app-1.2.apk", " $sha\n", it) }.value)
    assertEquals(false, call { verifyFileSha256("app-1.2.apk", "0".repeat(64), it) }.value)

    call { discardDownloadedFile("app-1.2.apk", it) }
    assertFalse(target.exists())
    // Once the file is gone, verification rejects rather than returning false.
    assertEquals("E_FILE_MISSING", call { verifyFileSha256("app-1.2.apk", sha, it) }.code)
  }

  @Test
  fun resumesFromAMatchingPartialFileAndStartsOverOtherwise() {
    // A 100 000-byte prefix of the real file with offset 100 000 resumes: the request asks for
    // bytes=100000-, and the result is the full APK.
    partial(apk.copyOf(100_000))
    assertEquals("done", download(offset = 100_000).getString("status"))
    assertEquals("bytes=100000-", server.takeRequest().getHeader("Range"))
    assertArrayEquals(apk, target.readBytes())

    // Here the offset, 50 000, doesn't match the local length of 100 000, so the download starts
    // over without a Range header and the local bytes are replaced.
    partial(ByteArray(100_000) { 7 })
    assertEquals("done", download(offset = 50_000).getString("status"))
    assertNull(server.takeRequest().getHeader("Range"))
    assertArrayEquals(apk, target.readBytes())

    // A local file longer than the remote one: 416, the file dropped, downloaded again from the start.
    partial(ByteArray(400_000))
    assertEquals("done", download(offset = 400_000).getString("status"))
    // Two requests come in order: the ranged one first, then a plain one for the whole file.
    assertEquals("bytes=400000-", server.takeRequest().getHeader("Range"))
    assertNull(server.takeRequest().getHeader("Range"))
    assertArrayEquals(apk, target.readBytes())
  }

  @Test
  fun sizeMismatchAndCancelEndTheDownload() {
    // Expecting one byte more than served ends in error, and the file is deleted.
    assertEquals("error", download(expectedTotal = apk.size + 1L).getString("status"))
    assertFalse(target.exists())
    assertEquals("cancelled", download(cancel = true).getString("status"))
  }

  @Test
  fun aNewDownloadReplacesOneStillReading() {
    // A slow download of another file runs until it has some bytes. The new download must then
    // finish done, with no error and its own path, so the old one's end doesn't show in the new
    // progress.
    val slow = JSONObject().put("url", server.serveSlowly("/app-1.1.apk", apk)).put("fileName", "app-1.1.apk")
    call { startDownload(slow.toString(), it) }
    while (progress().getLong("received") == 0L) Thread.sleep(10)
    val done = download()
    assertEquals("done", done.getString("status"))
    assertTrue(done.isNull("error"))
    assertEquals(target.absolutePath, done.getString("path"))
  }

  @Test
  fun installsThroughTheFileProviderOrAsksForThePermission() {
    partial(apk)
    // With the install permission, the APK goes out as a view intent with a content URI from the
    // updateprovider authority, its path mirroring the one under filesDir, and with read
    // permission granted.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertNull(call { installApk("app-1.2.apk", it) }.code)
    val install = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, install.action)
    assertEquals("content://com.seltatro.updateprovider/update/app-1.2.apk", install.dataString)
    assertEquals("application/vnd.android.package-archive", install.type)
    assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    // Without the permission, the call rejects and opens the unknown-sources settings page for
    // this package instead.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    assertEquals("E_PERMISSION_NEEDED", call { installApk("app-1.2.apk", it) }.code)
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
    assertEquals("package:com.seltatro", settings.dataString)

    // The link is opened as a view intent, its URL unchanged.
    call { openUrl("https://example.org/release-notes", it) }
    val link = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, link.action)
    assertEquals("https://example.org/release-notes", link.dataString)
  }
}
