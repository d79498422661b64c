/*
 * Declares a native module contract of five asynchronous methods. A concrete subclass implements
 * them, each one reports its outcome through the Promise passed last, and React Native exposes
 * them to JavaScript under NAME.
 */
package com.seltatro.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeHeadacheReminderSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "HeadacheReminder";

  public NativeHeadacheReminderSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * The schedule arrives as a single JSON string, so the implementation does its own parsing and
   * validation.
   */
  @ReactMethod
  public abstract void syncSchedule(String payloadJson, Promise promise);

  @ReactMethod
  public abstract void cancelAll(Promise promise);

  @ReactMethod
  public abstract void getStatus(Promise promise);

  @ReactMethod
  public abstract void requestExactAlarmPermission(Promise promise);

  @ReactMethod
  public abstract void requestNotificationPermission(Promise promise);
}
