/*
 * Fakes the engine's sign-in and tunnel service in-process. Each async call queues a step on one
 * daemon thread and returns true at once; the step answers through the callback last registered
 * for that type, and the answer is dropped if none is registered. Session state is static and
 * guarded by the class lock. loadConfig must run before any sign-in or region call, because they
 * read the data it loads, and it also clears the session. Host.settle polls the pending counter,
 * and each queued step counts there until it ends, even when it throws.
 */
package host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import sag.BindSocketCallback;
import sag.LoadVPNConfigCallback;
import sag.LoginCallback;
import sag.LoginWithEcodeCallback;
import sag.ModifyPasswordCallback;
import sag.NotificationCallback;
import sag.Sag;
import sag.SendVerifyCodeBySMSCallback;
import sag.ValidAgainCallback;

/**
 * Stand-in for the SAG engine's native library (the Go library behind sag.Sag) and for the service
 * it signs in to, as a Robolectric shadow of the Sag members that the app calls. The service's
 * account data (accounts and passwords, SAG ID, enterprise code, regions, second-factor phone
 * numbers, VPN settings) comes from stubs/engine.json (system property sag.engine.data); every
 * answer is worked out from that data and from the calls made before. Asynchronous calls answer
 * through the registered callbacks from the engine's own thread. It writes app.log (appLog) and
 * agent.log (its own record) into the store directory, diagnose.log for startDiagnose, and
 * "uploads" a diagnose zip by copying it into sag.upload.dir.
 */
@Implements(Sag.class)
public class ShadowSag {
    private static final ExecutorService engine = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "sag-engine");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicInteger pending = new AtomicInteger();
    private static final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final Object logLock = new Object();

    private static File storeDir;
    private static String uuid;
    private static JSONObject data;
    private static String account;
    private static boolean secondFactorPending;
    private static String smsCode;
    private static JSONObject vpnConfig;
    private static int tunnelFd = -1;
    private static String systemDns;
    private static String region;

    /** True while the engine thread has work queued or running. */
    public static boolean busy() {
        return pending.get() > 0;
    }

    /** Runs a step on the engine's thread, as the real engine calls back from its own threads. */
    static void post(Runnable step) {
        pending.incrementAndGet();
        engine.execute(() -> {
            try {
                step.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Calls, on the engine's thread, the registered callback's handler of that name. */
    public static void push(String handler, String argument) {
        post(() -> {
            for (Object callback : callbacks.values()) {
                for (Method method : callback.getClass().getMethods()) {
                    if (method.getName().equals(handler) && method.getParameterCount() == 1) {
                        try {
                            boolean fd = method.getParameterTypes()[0] == long.class;
                            Object returned = method.invoke(callback, fd ? (Object) Long.parseLong(argument) : argument);
                            if (method.getReturnType() != void.class) {
                                Host.print(handler + " returned \"" + returned + "\"");
                            }
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                        return;
                    }
                }
            }
            Host.print("no callback registered for " + handler);
        });
    }

    private static <T> void callback(Class<T> type, Consumer<T> call) {
        @SuppressWarnings("unchecked") T callback = (T) callbacks.get(type);
        if (callback != null) {
            call.accept(callback);
        }
    }

    private static String result(Object code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void append(String file, String line) {
        if (storeDir == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        synchronized (logLock) {
            try (Writer out = new FileWriter(new File(storeDir, file), StandardCharsets.UTF_8, true)) {
                out.write(time + " " + line + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void record(String line) {
        append("agent.log", line);
    }

    private static JSONObject user(String name) {
        return data.optJSONObject("accounts").optJSONObject(name);
    }

    private static boolean served(String name) {
        JSONArray regions = data.optJSONArray("regions");
        for (int i = 0; i < regions.length(); i++) {
            if (regions.optString(i).equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean online() {
        return account != null && !secondFactorPending;
    }

    @Implementation
    protected static void appLog(long level, String message) {
        String[] names = {"ERROR", "INFO", "DEBUG"};
        append("app.log", "[" + (level >= 1 && level <= 3 ? names[(int) level - 1] : String.valueOf(level)) + "] " + message);
    }

    @Implementation
    protected static String setStoreDir(String path) {
        storeDir = new File(path);
        storeDir.mkdirs();
        return result(200, "store dir " + path);
    }

    /** Starts the engine afresh for this device: reads the service's data, no session. */
    @Implementation
    protected static synchronized String loadConfig(String deviceUuid) {
        String path = System.getProperty("sag.engine.data", "stubs/engine.json");
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("engine data " + path, e);
        }
        uuid = deviceUuid;
        account = null;
        secondFactorPending = false;
        vpnConfig = null;
        tunnelFd = -1;
        region = null;
        record("loadConfig uuid " + uuid + " from " + path);
        return result(200, "config loaded");
    }

    @Implementation
    protected static void registerLoginCallback(LoginCallback fn) {
        callbacks.put(LoginCallback.class, fn);
    }

    @Implementation
    protected static void registerLoginWithEcodeCallback(LoginWithEcodeCallback fn) {
        callbacks.put(LoginWithEcodeCallback.class, fn);
    }

    @Implementation
    protected static void registerNotificationCallback(NotificationCallback fn) {
        callbacks.put(NotificationCallback.class, fn);
    }

    @Implementation
    protected static void registerLoadVPNConfigCallback(LoadVPNConfigCallback fn) {
        callbacks.put(LoadVPNConfigCallback.class, fn);
    }

    @Implementation
    protected static void registerModifyPasswordCallback(ModifyPasswordCallback fn) {
        callbacks.put(ModifyPasswordCallback.class, fn);
    }

    @Implementation
    protected static void registerAsyncSendVerifyCodeBySMS(SendVerifyCodeBySMSCallback fn) {
        callbacks.put(SendVerifyCodeBySMSCallback.class, fn);
    }

    @Implementation
    protected static void registerAsyncValidAgain(ValidAgainCallback fn) {
        callbacks.put(ValidAgainCallback.class, fn);
    }

    @Implementation
    protected static void registerBindSocketCallback(BindSocketCallback fn) {
        callbacks.put(BindSocketCallback.class, fn);
    }

    /** 403 for an unknown account or a wrong password, else 200; the session starts on 200. */
    private static synchronized int signIn(String name, String password) {
        JSONObject user = user(name);
        if (user == null || !user.optString("password").equals(password)) {
            return 403;
        }
        account = name;
        secondFactorPending = user.has("phoneNumber");
        vpnConfig = null;
        return 200;
    }

    /** After a sign-in, an account marked for a second factor is told so by notification 11. */
    private static void askSecondFactor() {
        String phone;
        synchronized (ShadowSag.class) {
            if (!secondFactorPending) {
                return;
            }
            phone = user(account).optString("phoneNumber");
        }
        record("second factor needed for " + account);
        callback(NotificationCallback.class, c -> c.handleNotification(
                "{\"code\":11,\"extra\":{\"phoneNumber\":" + JSONObject.quote(phone) + "}}"));
    }

    @Implementation
    protected static boolean asyncLogin(String name, String password, String sagId) {
        post(() -> {
            int code;
            synchronized (ShadowSag.class) {
                code = !data.optString("sagId").equals(sagId) ? 400 : signIn(name, password);
            }
            record("login " + name + " sag " + sagId + " -> " + code);
            callback(LoginCallback.class, c -> c.handleLogin(result(code, code == 200 ? "login success" : "login failed")));
            askSecondFactor();
        });
        return true;
    }

    @Implementation
    protected static boolean asyncLoginWithEcode(String name, String password, String eCode, String loginRegion) {
        post(() -> {
            int code;
            synchronized (ShadowSag.class) {
                if (!data.optString("eCode").equals(eCode)) {
                    code = 400;
                } else if (!served(loginRegion)) {
                    code = 60;
                } else {
                    code = signIn(name, password);
                    region = code == 200 ? loginRegion : region;
                }
            }
            record("loginWithEcode " + name + " ecode " + eCode + " region " + loginRegion + " -> " + code);
            callback(LoginWithEcodeCallback.class, c -> c.handleLoginWithEcode(result(code, code == 200 ? "login success" : "login failed")));
            askSecondFactor();
        });
        return true;
    }

    @Implementation
    protected static boolean asyncSendVerifyCodeBySMS() {
        post(() -> {
            String answer;
            synchronized (ShadowSag.class) {
                if (!secondFactorPending) {
                    answer = result(Sag.IdaasInvalidParameter, "no sign-in waits for a second factor");
                } else {
                    String phone = user(account).optString("phoneNumber");
                    smsCode = String.format("%06d", random.nextInt(1000000));
                    Host.print("sms to " + phone + ": your verification code is " + smsCode);
                    record("sms to " + phone + ": code " + smsCode);
                    answer = result(Sag.IdaasSuccess, "verification code sent to " + phone);
                }
            }
            callback(SendVerifyCodeBySMSCallback.class, c -> c.handleSendVerifyCodeBySMS(answer));
        });
        return true;
    }

    @Implementation
    protected static boolean asyncValidAgain(String code) {
        post(() -> {
            String answer;
            synchronized (ShadowSag.class) {
                if (!secondFactorPending || smsCode == null) {
                    answer = result(Sag.IdaasInvalidParameter, "no verification code was sent");
                } else if (!smsCode.equals(code)) {
                    answer = result(Sag.IdaasInvalidCode, "wrong verification code");
                } else {
                    secondFactorPending = false;
                    smsCode = null;
                    answer = result(Sag.IdaasSuccess, "verified");
                }
            }
            record("validAgain -> " + answer);
            callback(ValidAgainCallback.class, c -> c.handleValidAgain(answer));
        });
        return true;
    }

    @Implementation
    protected static boolean asyncModifyPassword(String oldPassword, String newPassword) {
        post(() -> {
            int code;
            synchronized (ShadowSag.class) {
                if (!online()) {
                    code = 157;
                } else if (!user(account).optString("password").equals(oldPassword)) {
                    code = 403;
                } else {
                    try {
                        user(account).put("password", newPassword);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    code = 200;
                }
            }
            record("modifyPassword -> " + code);
            callback(ModifyPasswordCallback.class, c -> c.handleModifyPassword(result(code, code == 200 ? "password changed" : "password not changed")));
        });
        return true;
    }

    @Implementation
    protected static String setDirectLink(boolean directLink) {
        record("setDirectLink " + directLink);
        return result(200, "direct link " + directLink);
    }

    @Implementation
    protected static String setLiveUpdateRouteTable(boolean liveUpdate) {
        record("setLiveUpdateRouteTable " + liveUpdate);
        return result(200, "live update route table " + liveUpdate);
    }

    @Implementation
    protected static synchronized String setRegionPreference(String preferred) {
        if (!served(preferred)) {
            record("setRegionPreference " + preferred + " -> 60");
            return result(60, "region not served: " + preferred);
        }
        region = preferred;
        record("setRegionPreference " + preferred + " -> 200");
        return result(200, "region " + preferred);
    }

    @Implementation
    protected static boolean asyncLoadVPNConfig() {
        post(() -> {
            String answer;
            synchronized (ShadowSag.class) {
                if (!online()) {
                    answer = result(157, "user not online");
                } else {
                    vpnConfig = data.optJSONObject("vpn");
                    try {
                        answer = new JSONObject(result(200, "vpn config")).put("extra", vpnConfig).toString();
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            record("loadVPNConfig -> " + answer);
            callback(LoadVPNConfigCallback.class, c -> c.handleLoadVPNConfig(answer));
        });
        return true;
    }

    @Implementation
    protected static synchronized String setSystemDNS(String dns) {
        systemDns = dns;
        record("setSystemDNS " + dns);
        return result(200, "system DNS " + dns);
    }

    @Implementation
    protected static synchronized String startVPN(int fd) {
        String answer;
        if (vpnConfig == null) {
            answer = result(400, "no VPN config loaded");
        } else if (!new File("/proc/self/fd/" + fd).exists()) {
            answer = result(400, "descriptor " + fd + " is not open");
        } else {
            tunnelFd = fd;
            answer = result(200, "tunnel " + vpnConfig.optString("tunnelIp") + " running on fd " + fd);
        }
        record("startVPN " + fd + " -> " + answer);
        return answer;
    }

    private static void closeTunnel() {
        if (tunnelFd < 0) {
            return;
        }
        try {
            FileDescriptor descriptor = new FileDescriptor();
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(descriptor, tunnelFd);
            new FileInputStream(descriptor).close();
        } catch (ReflectiveOperationException | IOException e) {
            e.printStackTrace();
        }
        tunnelFd = -1;
    }

    @Implementation
    protected static synchronized String stopVPN() {
        boolean running = tunnelFd >= 0;
        closeTunnel();
        record("stopVPN -> " + (running ? 200 : 400));
        return running ? result(200, "tunnel stopped") : result(400, "no tunnel running");
    }

    @Implementation
    protected static synchronized String logout() {
        if (account == null) {
            record("logout -> 157");
            return result(157, "user not online");
        }
        record("logout " + account);
        closeTunnel();
        account = null;
        secondFactorPending = false;
        vpnConfig = null;
        return result(200, "logged out");
    }

    @Implementation
    protected static synchronized boolean startDiagnose(String dir) {
        StringBuilder report = new StringBuilder()
                .append("device ").append(uuid).append('\n')
                .append("signed in: ").append(account == null ? "no" : account + (secondFactorPending ? " (second factor pending)" : "")).append('\n')
                .append("region: ").append(region).append('\n')
                .append("VPN config: ").append(vpnConfig == null ? "not loaded" : vpnConfig.toString()).append('\n')
                .append("system DNS: ").append(systemDns).append('\n')
                .append("tunnel: ").append(tunnelFd >= 0 ? "running on fd " + tunnelFd : "stopped").append('\n');
        try {
            Files.write(Paths.get(dir, "diagnose.log"), report.toString().getBytes(StandardCharsets.UTF_8));
            record("startDiagnose " + dir + " -> true");
            return true;
        } catch (IOException e) {
            record("startDiagnose " + dir + " -> false: " + e);
            return false;
        }
    }

    @Implementation
    protected static String diagnoseUpload(String zipPath) {
        Path zip = Paths.get(zipPath);
        String answer;
        try {
            Path dir = Files.createDirectories(Paths.get(System.getProperty("sag.upload.dir",
                    System.getProperty("java.io.tmpdir") + "/sag-uploads")));
            Path target = dir.resolve(uuid + "-" + System.currentTimeMillis() + ".zip");
            Files.copy(zip, target);
            answer = new JSONObject(result(200, "uploaded to " + target)).put("size", Files.size(target)).toString();
        } catch (IOException | JSONException e) {
            answer = result(404, "upload failed: " + e);
        }
        record("diagnoseUpload " + zipPath + " -> " + answer);
        return answer;
    }
}
