/*
 * Gives JavaScript promise-based access to the device file system: the app's private files
 * directory, UTF-8 text writes and reads at any absolute path given, and a listing of the regular
 * files in one directory. Every error is caught and turned into a promise rejection with an error
 * code instead of being thrown across the bridge.
 */
package com.seltatro.filestore

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.seltatro.specs.NativeHeadacheFileStoreSpec
import java.io.File

@ReactModule(name = HeadacheFileStoreModule.MODULE_NAME)
class HeadacheFileStoreModule(reactContext: ReactApplicationContext) :
  NativeHeadacheFileStoreSpec(reactContext) {

  companion object {
    const val MODULE_NAME = "HeadacheFileStore"
  }

  override fun getDocumentDirectory(promise: Promise) {
    promise.resolve(reactApplicationContext.filesDir.absolutePath)
  }

  override fun writeTextFile(path: String, content: String, promise: Promise) {
    try {
      val target = File(path)
      // The result of mkdirs is ignored; if the parent can't be created, writeText throws and the
      // catch rejects with E_WRITE_FAILED.
      target.parentFile?.mkdirs()
      // Replaces any existing content rather than appending.
      target.writeText(content, Charsets.UTF_8)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("E_WRITE_FAILED", "写入文件失败：${e.message}", e)
    }
  }

  override fun readTextFile(path: String, promise: Promise) {
    try {
      promise.resolve(File(path).readText(Charsets.UTF_8))
    } catch (e: Exception) {
      promise.reject("E_READ_FAILED", "读取文件失败：${e.message}", e)
    }
  }

  override fun listFiles(directory: String, promise: Promise) {
    try {
      val dir = File(directory)
      if (!dir.isDirectory) {
        promise.reject("E_LIST_FAILED", "目录不存在或不是目录：$directory")
        return
      }
      val array = Arguments.createArray()
      // listFiles() returns null on an I/O error, so an empty array is resolved then;
      // subdirectories are skipped, not walked.
      dir.listFiles()?.forEach { file ->
        if (file.isFile) {
          val map = Arguments.createMap()
          map.putString("name", file.name)
          map.putString("path", file.absolutePath)
          // Size in bytes and mtime in epoch milliseconds go out as doubles because the bridge map
          // has no long setter.
          map.putDouble("size", file.length().toDouble())
          map.putDouble("mtime", file.lastModified().toDouble())
          array.pushMap(map)
        }
      }
      promise.resolve(array)
    } catch (e: Exception) {
      promise.reject("E_LIST_FAILED", "列出文件失败：${e.message}", e)
    }
  }
}
