/*
 * Each read of packages builds a new mutable list holding one fresh MainReactPackage, so adding to
 * it changes no other caller's list.
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * The autolinked packages, as React Native's Gradle plugin would generate them. No npm module is
 * autolinked, so React Native's own MainReactPackage is the only one.
 */
class PackageList(application: Application) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage())
}
