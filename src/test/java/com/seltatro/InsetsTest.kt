/*
 * Checks that HeadacheInsets reports the status bar and navigation bar heights in dp, and that it
 * keeps the last values after the activity is gone. Before an activity starts, the test turns on a
 * status bar and three-button navigation for the default display through reflection, at xxhdpi
 * density.
 */
package com.seltatro

import com.seltatro.specs.NativeHeadacheInsetsSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class InsetsTest {
  /** Gives the default display a status bar and three-button navigation, through Robolectric's package-private SystemUi. */
  private fun simulateSystemBars() {
    // SystemUi and these members are reached by name and made accessible; setBehavior is picked by
    // name alone, so single throws unless exactly one method has that name.
    val systemUi = Class.forName("org.robolectric.shadows.SystemUi")
    fun behaviour(name: String) = systemUi.getDeclaredField(name).apply { isAccessible = true }.get(null)
    val forDefaultDisplay = systemUi.getDeclaredMethod("systemUiForDefaultDisplay").apply { isAccessible = true }
    val setBehavior = systemUi.declaredMethods.single { it.name == "setBehavior" }.apply { isAccessible = true }
    setBehavior.invoke(forDefaultDisplay.invoke(null), behaviour("STANDARD_STATUS_BAR"), behaviour("THREE_BUTTON_NAVIGATION"))
  }

  @Test
  @Config(qualifiers = "xxhdpi")
  fun givesTheSystemBarsInDpAndTheLastValueWithoutAnActivity() {
    simulateSystemBars()
    val insets = module<NativeHeadacheInsetsSpec>("HeadacheInsets")
    Robolectric.buildActivity(MainActivity::class.java).setup().use {
      // 72 px and 144 px at density 3.
      assertEquals(24.0, insets.topInset, 0.0)
      assertEquals(48.0, insets.bottomInset, 0.0)
    }
    // The activity is closed by now, so the values below can only come from what the module kept.
    assertEquals(null, reactContext().currentActivity)
    assertEquals(24.0, insets.topInset, 0.0)
    assertEquals(48.0, insets.bottomInset, 0.0)
  }
}
