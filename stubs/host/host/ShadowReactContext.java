package host;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

/**
 * Stand-in for the JavaScript side of React Native's bridge: a JavaScript module (the device event
 * emitter that NotificationManager uses) is a proxy that hands each event to the host, which
 * records and prints it as "event <page> <map>".
 */
@Implements(ReactContext.class)
public class ShadowReactContext {
    @Implementation
    protected <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    Host.event((String) args[0], (ReadableMap) args[1]);
                    return null;
                }));
    }
}
