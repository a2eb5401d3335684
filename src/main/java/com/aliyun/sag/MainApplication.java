/*
 * Gives React Native its host and keeps the one Application object reachable through a static
 * getter. The host turns developer support off, names "index" as the main JavaScript module, and
 * lists React Native's built-in package before RNBridgePackage. onCreate stores the instance and
 * initialises SoLoader, so getInstance returns null until the system has created the application.
 */
package com.aliyun.sag;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;

import java.util.Arrays;
import java.util.List;

/**
 * The application: holds the React Native host, whose packages are React Native's own and the
 * app's RNBridgePackage.
 */
public class MainApplication extends Application implements ReactApplication {
    /**
     * Stays null before onCreate runs. NetWorkMonitorManager.getNetwork calls getSystemService on
     * it with no null check, so it needs onCreate to have run first.
     */
    private static MainApplication mInstance;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new RNBridgePackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        SoLoader.init(this, false);
    }

    public static MainApplication getInstance() {
        return mInstance;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
