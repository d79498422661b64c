/*
 * Declares the contract of a file-storage native module. A concrete subclass supplies the four
 * method bodies, and React Native exposes each @ReactMethod to JavaScript under the module name
 * that getName returns.
 */
package com.seltatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeHeadacheFileStoreSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "HeadacheFileStore";

  public NativeHeadacheFileStoreSpec(ReactApplicationContext context) {
    super(context);
  }

  /**
   * The bridge registers and looks up the module by this string, so changing NAME breaks every
   * JavaScript caller.
   */
  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getDocumentDirectory(Promise promise);

  @ReactMethod
  public abstract void readTextFile(String path, Promise promise);

  @ReactMethod
  public abstract void writeTextFile(String path, String contents, Promise promise);

  @ReactMethod
  public abstract void listFiles(String path, Promise promise);
}
