/*
 * Registers HeadachePrinterModule with React Native: getModule builds a new module only when asked
 * for its exact name and returns null otherwise, while the info provider declares it as a lazily
 * created TurboModule that may not override another module registered under the same name.
 */
package com.seltatro.printing

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class HeadachePrinterPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == HeadachePrinterModule.MODULE_NAME) HeadachePrinterModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    mapOf(
      HeadachePrinterModule.MODULE_NAME to ReactModuleInfo(
        HeadachePrinterModule.MODULE_NAME,
        HeadachePrinterModule::class.java.name,
        /* canOverrideExistingModule = */ false,
        /* needsEagerInit = */ false,
        /* isCxxModule = */ false,
        /* isTurboModule = */ true
      )
    )
  }
}
