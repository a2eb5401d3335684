/*
 * Static entry point into the native library. It holds constant codes and static native calls for
 * logging, login, password change, SMS codes, VPN start and stop, diagnosis, files and
 * configuration, plus methods that register Java callback objects. The static block touches go.Seq
 * and then runs _init, and the proxy classes call touch() so that block runs before their own
 * native calls. The private nested classes work in the other direction: each wraps a native-held
 * refnum so that an object implemented on the native side can be used through a Java callback
 * interface.
 */
package sag;

public abstract class Sag {
    /**
     * Together with abstract, the private constructor also rules out instances, so the class
     * serves only as a holder of static members.
     */
    private Sag() {} // Prevent subclassing.

    /**
     * Plain string constants. IdaasSuccess and IdaasServerError are held as the strings "200" and
     * "500", so comparisons against them need String equality, not int comparison.
     */
    public static final String IdaasInvalidCode = "InvalidParameter.Code.Not.Find";
    public static final String IdaasInvalidParameter = "InvalidParameter";
    public static final String IdaasInvalidPassword = "InvalidParameter.Password.Invalid";
    public static final String IdaasInvalidUsername = "InvalidParameter.UserName.NotExist";
    public static final String IdaasServerError = "500";
    public static final String IdaasSuccess = "200";
    public static final String IdaasTooFrequencyCODE = "InvalidParameter.Code.TooFrequency";
    public static final String IdaasTooFrequencySendSms = "InvalidParameter.TooFrequency.SendSms";
    public static final String IdaasUserLocked = "InvalidParameter.User.Locked";
    /**
     * NormalPkt and SaasPkt are the long values 0 and 1; no method in this class declares a
     * parameter that takes them.
     */
    public static final long NormalPkt = 0L;
    public static final String SDKVersion = "2.2.1";
    public static final long SaasPkt = 1L;

    public static native void appLog(long level, String message);
    public static native boolean asyncLoadVPNConfig();
    /**
     * Each async variant returns only a boolean, so no String result comes back from the call
     * itself. The register*Callback methods install objects whose handle methods each receive a
     * String.
     */
    public static native boolean asyncLogin(String account, String password, String sagId);
    public static native boolean asyncLoginWithEcode(String account, String password, String eCode, String region);
    public static native boolean asyncLogout();
    public static native boolean asyncModifyPassword(String oldPassword, String newPassword);
    public static native boolean asyncSendVerifyCodeBySMS();
    /**
     * startVPN and asyncStartVPN take the descriptor as an int, whereas handleBindSocket below
     * receives it as a long.
     */
    public static native boolean asyncStartVPN(int fd);
    public static native boolean asyncStopVPN();
    public static native boolean asyncValidAgain(String validData);
    /**
     * Native failures in copyFile and parseIPNetwork surface as a checked Exception rather than as
     * a result string.
     */
    public static native void copyFile(String src, String dst) throws Exception;
    public static native String diagnoseUpload(String zipFilePath);
    public static native boolean isExist(String path);
    public static native String loadConfig(String uuid);
    public static native String loadVPN();
    /**
     * The non-async counterparts return a String from the call itself instead of a boolean.
     */
    public static native String login(String account, String password, String sagId);
    public static native String loginWithEcode(String account, String password, String eCode, String region);
    public static native String logout();
    public static native String modifyPassword(String oldPassword, String newPassword);
    public static native IPNetwork parseIPNetwork(String cidr) throws Exception;
    public static native void registerAsyncSendVerifyCodeBySMS(SendVerifyCodeBySMSCallback fn);
    public static native void registerAsyncValidAgain(ValidAgainCallback fn);
    public static native void registerBindSocketCallback(BindSocketCallback fn);
    /**
     * Callback covers at least the ten handle methods that proxyCallback overrides, so a single
     * object registered here can receive every kind of result.
     */
    public static native void registerCallback(Callback fn);
    public static native void registerLoadVPNConfigCallback(LoadVPNConfigCallback fn);
    public static native void registerLoginCallback(LoginCallback fn);
    public static native void registerLoginWithEcodeCallback(LoginWithEcodeCallback fn);
    public static native void registerLogoutCallback(LogoutCallback fn);
    public static native void registerModifyPasswordCallback(ModifyPasswordCallback fn);
    public static native void registerNotificationCallback(NotificationCallback fn);
    public static native void registerStartVPNCallback(StartVPNCallback fn);
    public static native void registerStopVPNCallback(StopVPNCallback fn);
    public static native String sendVerifyCodeBySMS();
    public static native String setDirectLink(boolean directLink);
    public static native String setLiveUpdateRouteTable(boolean liveUpdate);
    public static native String setRegionPreference(String region);
    public static native String setStoreDir(String path);
    public static native String setSystemDNS(String dns);
    public static native String setTimeout(double seconds);
    public static native boolean startDiagnose(String path);
    public static native String startVPN(int fd);
    public static native String stopVPN();
    public static native String validAgain(String validData);
    /**
     * Each proxy class below wraps the refnum of an object held on the native side and forwards
     * its handle method to native code. No Java code here calls these constructors, so instances
     * are built around refnums supplied from native code.
     */
    private static final class proxyCheckForUpdateCallback implements go.Seq.Proxy, CheckForUpdateCallback {
        private final int refnum;

        /**
         * Adds a Go-side reference before the refnum crosses back to native code, so the object
         * stays referenced while both sides hold it.
         */
        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers the proxy with go.Seq so that the native reference is tracked against this
         * Java object.
         */
        proxyCheckForUpdateCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleCheckForUpdate(String result);
    }
    private static final class proxyLoadVPNConfigCallback implements go.Seq.Proxy, LoadVPNConfigCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyLoadVPNConfigCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleLoadVPNConfig(String result);
    }
    private static final class proxyLoginCallback implements go.Seq.Proxy, LoginCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyLoginCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleLogin(String result);
    }
    private static final class proxyLoginWithEcodeCallback implements go.Seq.Proxy, LoginWithEcodeCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyLoginWithEcodeCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleLoginWithEcode(String result);
    }
    private static final class proxyLogoutCallback implements go.Seq.Proxy, LogoutCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyLogoutCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleLogout(String result);
    }
    private static final class proxyModifyPasswordCallback implements go.Seq.Proxy, ModifyPasswordCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyModifyPasswordCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleModifyPassword(String result);
    }
    private static final class proxyNotificationCallback implements go.Seq.Proxy, NotificationCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyNotificationCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleNotification(String result);
    }
    private static final class proxySendVerifyCodeBySMSCallback implements go.Seq.Proxy, SendVerifyCodeBySMSCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxySendVerifyCodeBySMSCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleSendVerifyCodeBySMS(String result);
    }
    private static final class proxyStartVPNCallback implements go.Seq.Proxy, StartVPNCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyStartVPNCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleStartVPN(String result);
    }
    private static final class proxyStopVPNCallback implements go.Seq.Proxy, StopVPNCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyStopVPNCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleStopVPN(String result);
    }
    private static final class proxyValidAgainCallback implements go.Seq.Proxy, ValidAgainCallback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyValidAgainCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        public native void handleValidAgain(String result);
    }
    /**
     * _init is private and runs only from the static block below.
     */
    private static native void _init();

    /**
     * Has no body. A call only forces Sag's class initialization, which the JVM performs at most
     * once, so repeated calls cost nothing further.
     */
    public static void touch() {}

    static {
        // Order matters: go.Seq is touched before _init, so its setup is already in place when
        // _init crosses into native code.
        go.Seq.touch();
        _init();
    }
    private static final class proxyBindSocketCallback implements go.Seq.Proxy, BindSocketCallback {
        private final int refnum;
        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }
        proxyBindSocketCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
        /**
         * This is the only proxy method here that returns a value: native code handles the
         * descriptor and hands back a String.
         */
        @Override public native String handleBindSocket(long fd);
    }
    /**
     * One proxy serves the whole Callback interface, and each of its ten handle methods crosses
     * into native code separately.
     */
    private static final class proxyCallback implements go.Seq.Proxy, Callback {
        private final int refnum;

        @Override public final int incRefnum() {
            go.Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyCallback(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

        @Override public native void handleLoadVPNConfig(String result);
        @Override public native void handleLogin(String result);
        @Override public native void handleLoginWithEcode(String result);
        @Override public native void handleLogout(String result);
        @Override public native void handleModifyPassword(String result);
        @Override public native void handleNotification(String result);
        @Override public native void handleSendVerifyCodeBySMS(String result);
        @Override public native void handleStartVPN(String result);
        @Override public native void handleStopVPN(String result);
        @Override public native void handleValidAgain(String result);
    }

}
