// Stand-in for SoLoader: React Native's native libraries (libreactnative.so and the rest) exist only
// on Android devices, so under Robolectric initialising and loading them does nothing.
package com.seltatro.stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping externalSoMapping) {}

  @Implementation
  protected static boolean isInitialized() {
    // Always true, even before init is called, unlike SoLoader, which reports false until it has
    // been initialised.
    return true;
  }

  @Implementation
  protected static boolean loadLibrary(String shortName) {
    return true;
  }
}
