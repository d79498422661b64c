/*
 * Declares a one-method native module contract that takes an HTML string and a job name. A
 * concrete subclass implements it, and React Native exposes it to JavaScript under NAME.
 */
package com.seltatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeHeadachePrinterSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "HeadachePrinter";

  public NativeHeadachePrinterSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * JavaScript learns the outcome only when the implementation resolves or rejects the Promise.
   */
  @ReactMethod
  public abstract void printHtml(String html, String jobName, Promise promise);
}
