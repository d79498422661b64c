/*
 * Registers the updater native module with React Native: the info provider announces it by name,
 * and getModule builds it when first requested.
 */
package com.seltatro.updater

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class HeadacheUpdaterPackage : BaseReactPackage() {
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        // Any other name returns null, so React Native looks for that module in other packages.
        return if (name == HeadacheUpdaterModule.MODULE_NAME) {
            HeadacheUpdaterModule(reactContext)
        } else {
            null
        }
    }

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        // The flags mark the module as not overriding an existing one, created lazily, not C++,
        // and a TurboModule.
        mapOf(
            HeadacheUpdaterModule.MODULE_NAME to ReactModuleInfo(
                HeadacheUpdaterModule.MODULE_NAME,
                HeadacheUpdaterModule::class.java.name,
                false,
                false,
                false,
                true,
            )
        )
    }
}
