// Stand-in for React Native's C++ feature flags: the flags live in libreactnative.so, which loads only
// on Android devices. Before the app's override, React Native's own test set-up switches the flags to
// their JVM accessor; the override itself then runs as written.
package com.seltatro.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(ReactNativeFeatureFlags.class)
public class ShadowReactNativeFeatureFlags {
  @Implementation
  protected static void override(ReactNativeFeatureFlagsProvider provider) {
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    reflector(FlagsReflector.class).override(provider);
  }

  @ForType(ReactNativeFeatureFlags.class)
  interface FlagsReflector {
    @Static
    @Direct
    void override(ReactNativeFeatureFlagsProvider provider);
  }
}
