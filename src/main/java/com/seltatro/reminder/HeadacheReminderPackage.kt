/*
 * Registers HeadacheReminderModule with React Native. getModule creates a new module only for its
 * exact name and returns null for any other name. The info provider declares it as a lazily
 * created TurboModule that cannot override another module of the same name.
 */
package com.seltatro.reminder

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class HeadacheReminderPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == HeadacheReminderModule.MODULE_NAME) HeadacheReminderModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      mapOf(
        HeadacheReminderModule.MODULE_NAME to
          ReactModuleInfo(
            HeadacheReminderModule.MODULE_NAME, // name
            HeadacheReminderModule::class.java.name, // className
            false, // canOverrideExistingModule
            false, // needsEagerInit
            false, // isCxxModule
            true  // isTurboModule — 由 codegen 的 NativeHeadacheReminderSpec 实现
          )
      )
    }
}
