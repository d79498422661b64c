/*
 * Builds the app's single React host lazily on first access, combining autolinked packages with
 * five app-specific native packages, and loads React Native when the process's Application starts.
 */
package com.seltatro

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.seltatro.filestore.HeadacheFileStorePackage
import com.seltatro.insets.HeadacheInsetsPackage
import com.seltatro.printing.HeadachePrinterPackage
import com.seltatro.reminder.HeadacheReminderPackage
import com.seltatro.updater.HeadacheUpdaterPackage

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    // The packages list is mutable, so also appends the custom packages in place and the host
    // receives autolinked and local modules together.
    getDefaultReactHost(this.applicationContext, packageList = PackageList(this).packages.also {
      it.add(HeadacheFileStorePackage())
      it.add(HeadacheInsetsPackage())
      it.add(HeadacheUpdaterPackage())
      it.add(HeadacheReminderPackage())
      it.add(HeadachePrinterPackage())
    })
  }

  override fun onCreate() {
    super.onCreate()
    // Runs after super.onCreate so the Application is fully initialized before React Native loads.
    loadReactNative(this)
  }
}
