/*
 * Reports the current window's top and bottom insets to JavaScript synchronously, in
 * density-independent units. Both getters share one routine that reads the current activity's root
 * window insets, divides by display density, and caches the value per edge so a later call without
 * a window still answers.
 */
package com.seltatro.insets

import android.os.Build
import android.view.WindowInsets
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.seltatro.specs.NativeHeadacheInsetsSpec

@ReactModule(name = HeadacheInsetsModule.MODULE_NAME)
class HeadacheInsetsModule(reactContext: ReactApplicationContext) :
  NativeHeadacheInsetsSpec(reactContext) {

  companion object {
    const val MODULE_NAME = "HeadacheInsets"
  }

  /**
   * Cached results in dp; both stay 0.0 until the first successful measurement.
   */
  private var lastBottom = 0.0
  private var lastTop = 0.0

  override fun getBottomInset(): Double = insetPixels(bottom = true)

  override fun getTopInset(): Double = insetPixels(bottom = false)

  private fun insetPixels(bottom: Boolean): Double {
    val activity = reactApplicationContext.currentActivity
    val insets = activity?.window?.decorView?.rootWindowInsets

    // Without a window to measure, report the last known value.
    if (activity == null || insets == null) {
      return if (bottom) lastBottom else lastTop
    }

    val physicalPixels =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30 and later the union of system bars, gesture areas and display cutout is
        // requested, so each edge gets the largest of the three.
        val systemInsets =
          insets.getInsets(
            WindowInsets.Type.systemBars() or
              WindowInsets.Type.systemGestures() or
              WindowInsets.Type.displayCutout()
          )
        if (bottom) systemInsets.bottom else systemInsets.top
      } else {
        @Suppress("DEPRECATION")
        if (bottom) insets.systemWindowInsetBottom else insets.systemWindowInsetTop
      }
    val pixelRatio = activity.resources.displayMetrics.density
    // Example: 126 physical pixels at density 3.0 give 42.0.
    val logicalPixels = (physicalPixels / pixelRatio).toDouble()
    if (bottom) {
      lastBottom = logicalPixels
    } else {
      lastTop = logicalPixels
    }
    return logicalPixels
  }
}
