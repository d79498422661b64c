// Stand-in for React Native's ReactHost (Hermes, JSI, Fabric and libreactnative.so), which loads only
// on Android devices. It keeps the package list that the app hands it, gives each native module by its
// name as React Native's module registry does (created once through the packages' getModule with one
// React context, then kept), passes the activity's lifecycle on to that context, and creates the
// surface that the activity shows. No JavaScript runs.
package com.seltatro.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import com.facebook.react.MemoryPressureRouter;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.ReleaseDevSupportManager;
import com.facebook.react.devsupport.interfaces.DevSupportManager;
import com.facebook.react.interfaces.TaskInterface;
import com.facebook.react.interfaces.fabric.ReactSurface;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.runtime.internal.bolts.Task;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class StandInReactHost implements ReactHost {
  private final List<ReactPackage> packages;
  private final Map<String, NativeModule> modules = new HashMap<>();
  private final DevSupportManager devSupportManager = new ReleaseDevSupportManager();
  private final BridgeReactContext reactContext;

  public StandInReactHost(Context context, List<? extends ReactPackage> packages) {
    this.packages = new ArrayList<>(packages);
    this.reactContext = new BridgeReactContext(context) {
      @Override
      public NativeModule getNativeModule(String name) {
        return moduleNamed(name);
      }
    };
  }

  private synchronized NativeModule moduleNamed(String name) {
    NativeModule module = modules.get(name);
    for (int i = 0; module == null && i < packages.size(); i++) {
      // Only BaseReactPackage packages are asked, so a package that supplies modules through
      // createNativeModules alone supplies none here, unlike React Native's registry; a name that
      // no package knows gives null and is looked up again on every call.
      if (packages.get(i) instanceof BaseReactPackage) {
        module = ((BaseReactPackage) packages.get(i)).getModule(name, reactContext);
      }
    }
    if (module != null) {
      modules.put(name, module);
    }
    return module;
  }

  @Override public LifecycleState getLifecycleState() { return reactContext.getLifecycleState(); }
  @Override public ReactContext getCurrentReactContext() { return reactContext; }
  @Override public DevSupportManager getDevSupportManager() { return devSupportManager; }
  @Override public ReactQueueConfiguration getReactQueueConfiguration() { return null; }
  @Override public MemoryPressureRouter getMemoryPressureRouter() { return null; }
  /**
   * Always false, whereas ReactHost sends the back press to JavaScript and reports it handled once
   * an instance is running.
   */
  @Override public boolean onBackPressed() { return false; }

  @Override
  public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
    reactContext.onHostResume(activity);
  }

  @Override public void onHostResume(Activity activity) { reactContext.onHostResume(activity); }
  @Override public void onHostLeaveHint(Activity activity) {}
  @Override public void onHostPause(Activity activity) { reactContext.onHostPause(); }
  @Override public void onHostPause() { reactContext.onHostPause(); }
  @Override public void onHostDestroy() { reactContext.onHostDestroy(); }
  @Override public void onHostDestroy(Activity activity) { reactContext.onHostDestroy(); }

  @Override
  public ReactSurface createSurface(Context context, String moduleName, Bundle initialProperties) {
    ReactRootView view = new ReactRootView(context) {
      @Override
      public String getJSModuleName() {
        return moduleName;
      }
    };
    return new ReactSurface() {
      private boolean running;
      @Override public int getSurfaceID() { return view.getId(); }
      @Override public String getModuleName() { return moduleName; }
      @Override public boolean isRunning() { return running; }
      @Override public ViewGroup getView() { return view; }
      @Override public Context getContext() { return context; }
      @Override public TaskInterface<Void> prerender() { return Task.forResult(null); }
      @Override public TaskInterface<Void> start() { running = true; return Task.forResult(null); }
      @Override public TaskInterface<Void> stop() { running = false; return Task.forResult(null); }
      @Override public void clear() {}
      @Override public void detach() {}
    };
  }

  @Override public TaskInterface<Void> start() { return Task.forResult(null); }
  @Override public TaskInterface<Void> reload(String reason) { return Task.forResult(null); }
  @Override public TaskInterface<Void> destroy(String reason, Exception ex) { return Task.forResult(null); }

  @Override
  public TaskInterface<Void> destroy(String reason, Exception ex, Function1<? super Boolean, Unit> onDestroyFinished) {
    // onDestroyFinished is never called, unlike ReactHost, which calls it when teardown ends.
    return Task.forResult(null);
  }

  @Override public void invalidate() {}
  @Override public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
  @Override public void onWindowFocusChange(boolean hasFocus) {}
  @Override public void onNewIntent(Intent intent) {}
  @Override public void onConfigurationChanged(Context updatedContext) {}
  @Override public void addBeforeDestroyListener(Function0<Unit> onBeforeDestroy) {}
  @Override public void removeBeforeDestroyListener(Function0<Unit> onBeforeDestroy) {}
  /**
   * Listeners are dropped, so onReactContextInitialized never reaches them, unlike ReactHost.
   */
  @Override public void addReactInstanceEventListener(ReactInstanceEventListener listener) {}
  @Override public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {}
}
