package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;

import com.aliyun.sag.MainActivity;
import com.aliyun.sag.util.ThreadPoolUtil;
import com.facebook.react.bridge.ReadableMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.OkHttpClient;

/**
 * The host's part of the start, for the start and the tests alike: what Android and the user do
 * around the app. It records the events sent to the pages, delivers the services that the app
 * starts (Robolectric only records them) and stops them as Android does after stopSelf, prints the
 * broadcasts and started activities, answers the VPN consent dialog, gives the device a connected
 * network, and runs what the app's threads queued until all is quiet.
 */
public final class Host {
    /** One event sent to a page of the JavaScript side. */
    public record Event(String page, ReadableMap map) {
        @Override
        public String toString() {
            return page + " " + map;
        }
    }

    public static final List<Event> events = new CopyOnWriteArrayList<>();
    /** Prints what happens (the start sets it). */
    public static volatile boolean echo;
    /** The next VPN consent dialog is refused instead of allowed. */
    public static volatile boolean refuseNextConsent;
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    private static int broadcasts;

    private Host() {}

    /** Forgets the events, services and consent answer of an earlier run in this process. */
    public static void reset() {
        events.clear();
        services.clear();
        broadcasts = 0;
        refuseNextConsent = false;
    }

    static void print(String line) {
        if (echo) {
            System.out.println(line);
        }
    }

    static void event(String page, ReadableMap map) {
        Event event = new Event(page, map);
        events.add(event);
        print("event " + event);
    }

    /** Gives the device's connected network these DNS servers (numeric addresses). */
    public static void network(List<String> dnsServers) throws UnknownHostException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties linkProperties = new LinkProperties();
        for (String server : dnsServers) {
            linkProperties.addDnsServer(InetAddress.getByAddress(server, InetAddress.getByName(server).getAddress()));
        }
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), linkProperties);
    }

    /** The running service of that class, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** The system revokes the VPN. */
    public static void revoke() {
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof VpnService) {
                ((VpnService) controller.get()).onRevoke();
            }
        }
    }

    /** Runs what the app queued, and delivers what it started, until nothing has moved for 100 ms. */
    public static void settle() {
        for (int quiet = 0; quiet < 5; ) {
            ShadowLooper main = ShadowLooper.shadowMainLooper();
            boolean busy = !main.isIdle() || ShadowSag.busy() || threadsBusy();
            main.idle();
            busy |= deliver();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean threadsBusy() {
        ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(ThreadPoolUtil.class, "executer");
        Object bridge = ShadowReactActivityDelegate.modules.get("RNBridge");
        OkHttpClient client = bridge == null ? null : ReflectionHelpers.getField(bridge, "client");
        return pool.getActiveCount() > 0 || (client != null && client.dispatcher().runningCallsCount() > 0);
    }

    @SuppressWarnings("unchecked")
    private static boolean deliver() {
        Application app = RuntimeEnvironment.getApplication();
        boolean moved = false;
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (; broadcasts < sent.size(); broadcasts++) {
            print("broadcast " + sent.get(broadcasts));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; moved = true) {
            print("activity " + intent);
        }
        Activity activity = MainActivity.getInstance();
        for (ShadowActivity.IntentForResult asked; activity != null
                && (asked = shadowOf(activity).getNextStartedActivityForResult()) != null; moved = true) {
            if (asked.requestCode < 0) {
                continue; // a plain startActivity: no result is owed
            }
            boolean allow = !refuseNextConsent;
            refuseNextConsent = false;
            print("VPN consent " + (allow ? "allowed" : "refused"));
            shadowOf(activity).receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; moved = true) {
            print("service " + intent);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                Class<? extends Service> type = (Class<? extends Service>) ReflectionHelpers.loadClass(app.getClassLoader(), name);
                controller = Robolectric.buildService(type, intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (var it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                it.remove();
                controller.destroy();
                print("service stopped " + controller.get().getClass().getName());
                moved = true;
            }
        }
        return moved;
    }
}
