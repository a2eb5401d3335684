/*
 * Runs the app as one Robolectric JUnit test: main runs Session and exits 0 or 1 by the result.
 * Session's run feeds the machine's nameservers to Host, builds MainActivity, and then sends each
 * input line to host (for @ lines) or to call (for all others). call finds the RNBridge
 * @ReactMethod by name through reflection. After every line, run settles Host and stops if the
 * process was killed.
 */
package host;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;

import com.aliyun.sag.MainActivity;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The start: launches MainApplication and MainActivity under Robolectric, then reads standard
 * input, a line per call that the JavaScript side makes on RNBridge ("login alice secret sag-1
 * true"; a Callback parameter takes no text, and the last text parameter takes the rest of the
 * line), and prints each callback's values, each event sent to a page and what the app starts.
 * Lines starting with @ are the host's: "@handleNotification {...}" (any handler of the callbacks
 * registered with the engine, called from the engine's thread), "@revoke" (the system revokes the
 * VPN), "@refuse-consent" (the next VPN consent is refused), "@boot" (the boot broadcast),
 * "@locale fr-FR" (the system's locale changes). End of input ends the run.
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device's DNS servers: this machine's numeric nameservers. */
    static List<String> nameservers() throws Exception {
        List<String> servers = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && words[0].equals("nameserver") && words[1].matches("[0-9.]+|[0-9a-fA-F:]+")) {
                servers.add(words[1]);
            }
        }
        return servers;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Host.echo = true;
            Host.network(nameservers());
            ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
            Host.settle();
            Object bridge = ShadowReactActivityDelegate.modules.get("RNBridge");
            System.out.println("started: store dir " + activity.get().getFilesDir() + ", " + bridge.getClass().getSimpleName() + " registered with the engine");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    if (line.startsWith("@")) {
                        host(activity, line.substring(1));
                    } else {
                        call(bridge, line);
                    }
                } catch (InvocationTargetException e) {
                    e.getCause().printStackTrace(System.out);
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
                Host.settle();
                if (ShadowProcess.wasKilled(Process.myPid())) {
                    System.out.println("process killed");
                    break;
                }
            }
        }
    }

    private static void host(ActivityController<MainActivity> activity, String line) {
        String[] words = line.split(" ", 2);
        switch (words[0]) {
            case "revoke":
                Host.revoke();
                break;
            case "refuse-consent":
                Host.refuseNextConsent = true;
                break;
            case "boot":
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "locale":
                Locale locale = Locale.forLanguageTag(words[1]);
                Locale.setDefault(locale);
                Configuration configuration = new Configuration(activity.get().getResources().getConfiguration());
                configuration.setLocale(locale);
                activity.configurationChange(configuration);
                break;
            default:
                ShadowSag.push(words[0], words.length > 1 ? words[1] : "");
        }
    }

    private static void call(Object bridge, String line) throws ReflectiveOperationException {
        String name = line.split(" ", 2)[0];
        Method method = Arrays.stream(bridge.getClass().getMethods())
                .filter(m -> m.getName().equals(name) && m.isAnnotationPresent(ReactMethod.class))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("RNBridge has no method " + name));
        Class<?>[] types = method.getParameterTypes();
        int textual = (int) Arrays.stream(types).filter(type -> type != Callback.class).count();
        String[] words = textual == 0 ? new String[0] : line.substring(name.length()).trim().split(" ", textual);
        if (words.length < textual) {
            throw new IllegalArgumentException(name + " takes " + Arrays.toString(types));
        }
        Object[] values = new Object[types.length];
        // w advances only for text parameters, so a Callback slot gets a printing Callback without
        // using a word; a bad number throws NumberFormatException, which run prints as an error.
        for (int i = 0, w = 0; i < types.length; i++) {
            if (types[i] == Callback.class) {
                values[i] = (Callback) results -> System.out.println("callback " + name + " " + Arrays.toString(results));
            } else {
                String word = words[w++];
                values[i] = types[i] == boolean.class ? Boolean.parseBoolean(word)
                        : types[i] == int.class ? Integer.parseInt(word)
                        : types[i] == double.class ? Double.parseDouble(word) : word;
            }
        }
        Object returned = method.invoke(bridge, values);
        if (method.getReturnType() != void.class) {
            System.out.println(name + " returned " + returned);
        }
    }
}
