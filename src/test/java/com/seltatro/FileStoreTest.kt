/*
 * Checks the HeadacheFileStore module against the real filesystem under Robolectric. The document
 * directory is the activity's filesDir. A write into folders that don't exist yet succeeds and a
 * second write replaces the first, and non-ASCII text reads back unchanged. A listing gives only
 * files, each with name, path, size and mtime. A missing file or folder rejects with its own code.
 */
package com.seltatro

import com.facebook.react.bridge.ReadableArray
import com.seltatro.specs.NativeHeadacheFileStoreSpec
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileStoreTest {
  /**
   * Runs one module call with a fresh RecordingPromise and returns it without waiting, so the
   * tests read value or code at once and rely on the module settling within the call.
   */
  private fun call(block: NativeHeadacheFileStoreSpec.(RecordingPromise) -> Unit): RecordingPromise {
    val promise = RecordingPromise()
    module<NativeHeadacheFileStoreSpec>("HeadacheFileStore").block(promise)
    return promise
  }

  @Test
  fun writesReadsAndListsFilesInTheDocumentDirectory() {
    Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
      val dir = call { getDocumentDirectory(it) }.value as String
      assertEquals(controller.get().filesDir.absolutePath, dir)

      val path = "$dir/diary/2026/12.json"
      call { writeTextFile(path, "old", it) }
      call { writeTextFile(path, "{\"note\":\"偏头痛，左侧\"}", it) }
      assertEquals("{\"note\":\"偏头痛，左侧\"}", call { readTextFile(path, it) }.value)

      // A subfolder beside the file must not show in the listing, which is why exactly one entry
      // is expected.
      File("$dir/diary/2026/sub").mkdirs()
      val listed = call { listFiles("$dir/diary/2026", it) }.value as ReadableArray
      assertEquals(1, listed.size())
      val entry = listed.getMap(0)!!
      assertEquals("12.json", entry.getString("name"))
      assertEquals(path, entry.getString("path"))
      // Size and mtime come back as doubles and must equal the file's own length and lastModified
      // exactly.
      assertEquals(File(path).length().toDouble(), entry.getDouble("size"), 0.0)
      assertEquals(File(path).lastModified().toDouble(), entry.getDouble("mtime"), 0.0)
    }
  }

  @Test
  fun missingFileOrFolderRejects() {
    val dir = call { getDocumentDirectory(it) }.value as String
    assertEquals("E_READ_FAILED", call { readTextFile("$dir/none.txt", it) }.code)
    assertEquals("E_LIST_FAILED", call { listFiles("$dir/none", it) }.code)
  }
}
