// Stand-in for the native maps and arrays behind React Native's Arguments (they need libreactnative.so,
// which loads only on Android devices): React Native's own Java-only map and array take their place.
package com.seltatro.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
  @Implementation
  protected static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  @Implementation
  protected static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
