/*
 * Hands React Native one native module and no view managers. The module is an RNBridge built on
 * the context it is given, and MainApplication lists this package in its host.
 */
package com.aliyun.sag;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers the RNBridge native module with React Native.
 */
public class RNBridgePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new RNBridge; no instance is cached here.
        return Collections.singletonList(new RNBridge(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
