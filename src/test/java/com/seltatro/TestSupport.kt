/*
 * Shared helpers for the Robolectric tests. reactContext and module reach the app's native modules
 * by name through the React host that MainApplication exposes. RecordingPromise stands in for a
 * JavaScript promise: it records the resolved value or the rejection code and releases a latch.
 * Tests read value or code at once for calls that settle within the call, and call await when the
 * work ends on another thread or the main looper.
 */
package com.seltatro

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The React context of the host that MainApplication built, where the JavaScript finds modules by name. */
fun reactContext(): ReactContext =
  (RuntimeEnvironment.getApplication() as ReactApplication).reactHost!!.currentReactContext!!

/**
 * The cast is unchecked, so asking for the wrong T fails only where the result is first used as
 * that type, with a ClassCastException.
 */
@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T = reactContext().getNativeModule(name) as T

/** Records how a call settled; React Native's own PromiseImpl cannot reject on the JVM. */
class RecordingPromise : Promise {
  /**
   * Released by whichever of resolve or reject comes first; value and code are volatile so a test
   * thread sees what a worker thread wrote.
   */
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  /** Runs the main looper until the promise settles, for calls that finish on other threads. */
  fun await(seconds: Long = 20): RecordingPromise {
    // Waits on the latch 5 ms at a time and, between waits, advances the main looper by 100 ms so
    // posted and delayed tasks run; after the given seconds of real time (20 by default) it fails
    // with promise not settled.
    val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!settled.await(5, TimeUnit.MILLISECONDS)) {
      assertTrue("promise not settled", System.nanoTime() < deadline)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    return this
  }

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  /**
   * Only the code is kept. reject(throwable) and reject(message) pass a null code, so such
   * rejections leave code null, as a resolve does.
   */
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code
    settled.countDown()
  }

  /**
   * Every other reject overload funnels into the four-argument one, filling the parts it lacks
   * with null.
   */
  override fun reject(code: String, message: String?) = reject(code, message, null, null)
  override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
  override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
  override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
  override fun reject(message: String) = reject(null, message, null, null)
}
