/*
 * Registers the file store module with React Native, building it only when asked for its exact
 * name and returning null for any other.
 */
package com.seltatro.filestore

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class HeadacheFileStorePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == HeadacheFileStoreModule.MODULE_NAME) {
      HeadacheFileStoreModule(reactContext)
    } else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    // The final true marks the module as a TurboModule; the false flags make it non-overriding,
    // lazily created and not a C++ module.
    mapOf(
      HeadacheFileStoreModule.MODULE_NAME to
        ReactModuleInfo(
          HeadacheFileStoreModule.MODULE_NAME,
          HeadacheFileStoreModule::class.java.name,
          false,
          false,
          false,
          true,
        ),
    )
  }
}
