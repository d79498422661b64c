/*
 * Exposes the insets module to React Native, creating it only for its own name and returning null
 * otherwise.
 */
package com.seltatro.insets

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class HeadacheInsetsPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == HeadacheInsetsModule.MODULE_NAME) HeadacheInsetsModule(reactContext) else null

  /**
   * The provider lists the single module; the trailing true flags it as a TurboModule, and the
   * false flags keep it lazily created, non-overriding and not C++.
   */
  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      HeadacheInsetsModule.MODULE_NAME to
        ReactModuleInfo(
          HeadacheInsetsModule.MODULE_NAME,
          HeadacheInsetsModule::class.java.name,
          false,
          false,
          false,
          true,
        ),
    )
  }
}
