/*
 * Hands React Native one PrivebexModule and one WrVideoStreamViewManager, each built for the given
 * context and new on every call.
 */
package com.privebex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Add this to the app's package list to use the Privebex module and the WrVideoStreamView view.
 */
public class PrivebexPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Callers take element 0 of each list, so each list must keep exactly one element, in this
        // order.
        return Collections.singletonList(new PrivebexModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.singletonList(new WrVideoStreamViewManager(reactContext));
    }
}
