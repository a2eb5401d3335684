/*
 * Native React Native module that forwards events to JavaScript by emitting a named event, with an
 * optional map, through RCTDeviceEventEmitter.
 */
package com.aliyun.sag;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class NotificationManager extends ReactContextBaseJavaModule {

    public NotificationManager(ReactApplicationContext context) {
        super(context);
    }

    /**
     * The map may be null; JavaScript listeners subscribed to eventName receive it.
     */
    public void sendEvent(String eventName, @Nullable WritableMap message) {
        ReactApplicationContext reactContext = getReactApplicationContext();
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, message);
    }

    @NonNull
    @Override
    public String getName() {
        // The name under which JavaScript finds this module.
        return "NotificationManager";
    }
}
