/*
 * Starts MainActivity under Robolectric and checks that the application is MainApplication, and
 * that the content view's first child is a ReactRootView for the headache-diary JavaScript module.
 * It also checks that the React context holds this activity as current, and that each of the five
 * native modules is found by its own name.
 */
package com.seltatro

import android.view.ViewGroup
import com.facebook.react.ReactRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun startShowsTheSurfaceAndReachesEachModuleByName() {
    assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
    Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
      val activity = controller.get()
      val shown = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
      assertEquals("headache-diary", shown.getJSModuleName())
      assertSame(activity, reactContext().currentActivity)
      val names = listOf("HeadacheFileStore", "HeadacheInsets", "HeadachePrinter", "HeadacheReminder", "HeadacheUpdater")
      names.forEach { assertEquals(it, reactContext().getNativeModule(it)!!.name) }
      println("${activity.javaClass.simpleName} shows \"${shown.getJSModuleName()}\" in ${shown.javaClass.superclass.simpleName}; modules: $names")
    }
  }
}
