/*
 * Declares a native module contract of nine asynchronous methods. They take URLs, a JSON request
 * string, file names and an expected SHA-256 string, and each answers through its Promise. A
 * concrete subclass implements them, and they are exposed to JavaScript under NAME.
 */
package com.seltatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeHeadacheUpdaterSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "HeadacheUpdater";

  public NativeHeadacheUpdaterSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void fetchText(String url, Promise promise);

  @ReactMethod
  public abstract void openUrl(String url, Promise promise);

  /**
   * The request is passed as one JSON string, so the implementation parses its fields because they
   * are not typed here.
   */
  @ReactMethod
  public abstract void startDownload(String requestJson, Promise promise);

  /**
   * cancelDownload and getDownloadProgress take no argument naming a download, so an
   * implementation has to keep the current download in its own state.
   */
  @ReactMethod
  public abstract void cancelDownload(Promise promise);

  @ReactMethod
  public abstract void getDownloadProgress(Promise promise);

  @ReactMethod
  public abstract void getDownloadedFileInfo(String fileName, Promise promise);

  @ReactMethod
  public abstract void discardDownloadedFile(String fileName, Promise promise);

  @ReactMethod
  public abstract void verifyFileSha256(String fileName, String expectedSha256, Promise promise);

  @ReactMethod
  public abstract void installApk(String fileName, Promise promise);
}
