package host;

import android.app.Activity;
import android.widget.FrameLayout;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for React Native's native runtime when the activity loads the app: the JavaScript engine
 * and the bridge's C++ side can't load on the JVM, so this does without them what the real
 * runtime does for the app's Java side. It creates the ReactApplicationContext, the native modules
 * of the host's packages (those of a TurboReactPackage are made lazily when JavaScript asks for
 * them, and there is no JavaScript here) and resumes the host so getCurrentActivity() works.
 */
@Implements(ReactActivityDelegate.class)
public class ShadowReactActivityDelegate {
    /** The modules of the app that was loaded last, by name. */
    public static final Map<String, NativeModule> modules = new ConcurrentHashMap<>();

    @RealObject
    private ReactActivityDelegate realObject;

    @Implementation
    protected void loadApp(String appKey) {
        Activity activity = ReflectionHelpers.callInstanceMethod(realObject, "getPlainActivity");
        activity.setContentView(new FrameLayout(activity));
        ReactApplicationContext context = new ReactApplicationContext(activity.getApplicationContext());
        Object host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
        List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(host, "getPackages");
        modules.clear();
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof TurboReactPackage) {
                continue;
            }
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        context.onHostResume(activity);
    }
}
