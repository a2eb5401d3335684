/*
 * Shared constants for the app: log levels handed to Sag.appLog, numeric result and status codes
 * matched against responses, SharedPreferences keys, UI status numbers and two enums.
 * SagVpnService compares a response's "code" field with CODE_SUCCESS and logs with these levels,
 * BootUpReceiver reads AUTO_BOOT, and GlobalVariable seeds its connection state from
 * ConnectionStatus. Everything here is a fixed value with no behaviour beyond the two enum
 * getters.
 */
package com.aliyun.sag.constants;

public class Constants {
    public static final String OS = "android";

    /**
     * Log levels passed as the first argument of Sag.appLog; SagVpnService uses logDebug for
     * progress and logError when starting the VPN fails.
     */
    public static final int logError = 1;
    public static final int logInfo = 2;
    public static final int logDebug = 3;

    /**
     * Response codes and status codes sit in one int space, and some values repeat across groups
     * here: CODE_CONNECTION_BROKEN and logError are both 1. Compare a number only against
     * constants from the group its source returns.
     */
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_FAILED = 400;
    public static final int CODE_MULTIPLE_LOGIN = 462;
    public static final int CODE_PREVIOUS_CONNECTION = 466;
    public static final int CODE_FORBIDDEN = 403;
    public static final int CODE_AUTHENTICATION_FAILED = 461;
    public static final int CODE_REGION_INVALID = 60;
    public static final int CODE_DISABLE_BY_ADMIN = 5;
    public static final int CODE_SERVER_INVALID = 4;
    public static final int CODE_STATUS_TUNNELIPCHANGED = 12;
    public static final int CODE_STATUS_ROUTE_UPDATE = 13;
    public static final int CODE_CONNECT_SERVICE_FAILED = 50;
    public static final int CODE_CONNECTION_BROKEN = 1;
    public static final int CODE_TUNNEL_STATUS = 0;
    public static final int CODE_USER_NOT_ONLINE = 157;
    public static final int CODE_LOAD_VPN_RUNNING = 165;
    public static final int CODE_CANCEL_BY_LOGOUT = 53;
    public static final int CODE_ERROR_MONTHLY_LIMIT = 574;
    public static final int CODE_ERROR_RESOURCE_EHAUSTED = 563;
    public static final int CODE_ALREADY_ONLINE = 153;
    public static final int CODE_NEED_SECOND_VERIFICATION = 11;
    public static final int CODE_DISABLED = 467;

    public static final int CODE_CONTROLLER_RECONNECTING = 7;
    public static final int CODE_TUNNEL_RECONNECTING = 8;
    public static final int CODE_CONTROLLER_RECONNECTED = 9;
    public static final int CODE_TUNNEL_RECONNECTED = 10;

    /**
     * Keys for the default SharedPreferences; BootUpReceiver reads AUTO_BOOT with a default of
     * false, and OssUtil reads OSS_ENDPOINT.
     */
    public static final String MOVE_BACK_AFTER_CONNECTED = "com.aliyun.smartag.move_back_after_connected";
    public static final String USER_NAME = "com.aliyun.smartag.username";
    public static final String PASS_WORD = "com.aliyun.smartag.password";
    public static final String AUTO_BOOT = "com.aliyun.smartag.auto_boot";
    public static final String KEEP_PASSWORD = "com.aliyun.smartag.keep_password";
    public static final String SAG_ID = "com.aliyun.smartag.sagid";
    public static final String AUTO_CONNECT = "com.aliyun.smartag.auto_connect";
    public static final String EVENT_NAME_CHANGE_LANGUAGE = "change_language";
    public final static String AUTO_RECONNECT = "com.aliyun.smartag.auto_reconnect"; //自动断线重连SAG
    public final static String DEVICE_SN = "com.aliyun.smartag.sn";
    public final static String OSS_ENDPOINT = "com.aliyun.smartag.ossendpoint";
    public final static String APP_LANGUAGE = "com.aliyun.smartag.app_language";
    public final static String AUTO_LOGIN = "com.aliyun.smartag.auto_login";
    public final static String EMAIL = "com.aliyun.smartag.email";
    public static final String UUID_KEY = "com.aliyun.smartag.uuid";
    public final static String Chinese = "zh";
    final public static String DNS_SETUP_FINISHED_EVENT = "event.dns.setup.finished";

    public final static String APP_VERSION_LATESTED_URL = "https://app-updates.example/android_apk/android.json";

    public final static String Mbps = "Mbps";

    /**
     * UI status numbers run 0 to 4 and do not line up with ConnectionStatus: CONNECTED is 3 there
     * but CurrentUIStatusHomeConnected is 2. Translate between the two by name rather than by
     * value.
     */
    public static final int CurrentUIStatusLogin = 0;
    public static final int CurrentUIStatusHomeConnecting = 1;
    public static final int CurrentUIStatusHomeConnected = 2;
    public static final int CurrentUIStatusHomeDisconnecting = 3;
    public static final int CurrentUIStatusHomeDisconnected = 4;

    public enum ConnectionStatus {
        UNCONNECTED(0), CONNECTING(1), DISCONNECTING(2), CONNECTED(3), CONNECT_FAILED(4);
        private int state;

        ConnectionStatus(int state) {
            this.state = state;
        }

        public int getState() {
            return this.state;
        }
    }

    /**
     * Each constant carries the lowercase word that getShouldUpdate returns; MANDATORY_UPDATE, for
     * example, gives "mandatory".
     */
    public enum UpdateEnum {
        NO_UPDATE("no"), OPTIONAL_UPDATE("optional"), MANDATORY_UPDATE("mandatory");
        private String shouldUpdate;

        UpdateEnum(String shouldUpdate) {
            this.shouldUpdate = shouldUpdate;
        }

        public String getShouldUpdate() {
            return this.shouldUpdate;
        }
    }

}
