/*
 * Declares a native module contract with two number getters. A concrete subclass implements them,
 * and they are exposed to JavaScript under NAME.
 */
package com.seltatro.specs;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeHeadacheInsetsSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "HeadacheInsets";

  public NativeHeadacheInsetsSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * A blocking synchronous method hands its value straight back to the calling JavaScript thread
   * instead of through a Promise, and that thread waits until the implementation returns.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getTopInset();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double getBottomInset();
}
