// Stand-in for React Native's native core at start: DefaultReactHost builds a host on Hermes and the
// C++ React instance, which load only on Android devices. This Robolectric shadow returns the plain
// StandInReactHost for the package list that the app hands in.
package com.seltatro.stubs;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.runtime.BindingsInstaller;
import com.facebook.react.runtime.JSRuntimeFactory;
import java.util.List;
import kotlin.jvm.functions.Function1;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DefaultReactHost.class)
public class ShadowDefaultReactHost {
  @Implementation
  protected static ReactHost getDefaultReactHost(
      Context context,
      List<? extends ReactPackage> packageList,
      String jsMainModulePath,
      String jsBundleAssetPath,
      String jsBundleFilePath,
      JSRuntimeFactory jsRuntimeFactory,
      boolean useDevSupport,
      List<?> cxxReactPackageProviders,
      Function1<?, ?> exceptionHandler,
      BindingsInstaller bindingsInstaller) {
    // Only context and packageList are used; React Native's DefaultReactHost also builds the host
    // from the bundle paths, runtime factory, dev-support flag and exception handler.
    return new StandInReactHost(context, packageList);
  }
}
