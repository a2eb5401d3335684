/*
 * Hosts the React Native UI and mirrors the state of the tunnel service into it. Broadcasts from
 * the service (success, fail, stop) drive the state setters. Each setter writes both the static
 * currentState and GlobalVariable.CONNECT_STATUS, then sends a "uiStatus" event to HomePage
 * through RNBridge. After VPN consent, a background DNSTask posts a MessageEvent on EventBus, and
 * the main-thread subscriber then starts SagVpnService with vpnConfig. As the Sag login callback,
 * handleLogin either treats a relogin as successful (reloading VPN config while connecting) or
 * logs out. The static lock is shared by the broadcast handler and reloginSuccess.
 */
package com.aliyun.sag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.sag.constants.Constants;
import com.aliyun.sag.core.SagVpnService;
import com.aliyun.sag.util.GlobalVariable;
import com.aliyun.sag.util.MobiInfoUtil;
import com.aliyun.sag.util.PreferencesUtil;
import com.aliyun.sag.util.ThreadPoolUtil;
import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sag.LoginCallback;
import sag.Sag;

public class MainActivity extends ReactActivity implements LoginCallback {
    /**
     * Set in every onCreate and returned by getInstance, so it holds the most recently created
     * activity.
     */
    private static MainActivity mInstance;

    /**
     * Kept equal to GlobalVariable.CONNECT_STATUS: every state setter writes both, and
     * setConnectStatus copies the global into it on creation.
     */
    public static Constants.ConnectionStatus currentState = Constants.ConnectionStatus.UNCONNECTED;   //当前状态
    /**
     * Compared in onActivityResult; any other request code, or a result other than RESULT_OK, ends
     * in setFailed.
     */
    private static final int VPN_REQUEST_CODE = 0x0F;
    /**
     * Read in onDNSSetupEvent and handed to SagVpnService as the "config" extra; it is null until
     * some other code assigns it.
     */
    public static String vpnConfig = null;
    /**
     * Only results carrying this code are checked in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x58;
    /**
     * A new ReentrantLock is assigned in each onCreate; the broadcast receiver and reloginSuccess
     * both hold it while they change state.
     */
    public static Lock lock;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean is_activity_alive;


    /**
     * 隧道服务状态变化广播接收者
     */
    private BroadcastReceiver vpnStateReceiver = new BroadcastReceiver() {
        // Runs on the main thread and holds the lock for the whole handling. On a stop, a pending
        // logout comes first, then the AGW-invalid retry, and otherwise the UI returns to "to
        // connect".
        @Override
        public void onReceive(Context context, Intent intent) {
            lock.lock();
            if("com.vpn.success".equals(intent.getAction())) {
                Sag.appLog(Log.DEBUG,"收到广播，VPN服务开启成功");
                setConnected();
            } else if("com.vpn.fail".equals(intent.getAction())) {
                Sag.appLog(Log.DEBUG,"收到广播，VPN服务开启失败");
                setFailed();
            } else if("com.vpn.stop".equals(intent.getAction())) {
                Sag.appLog(Log.DEBUG,"收到广播，VPN服务停止成功");
                // Set by logout() when the VPN was still up, and cleared here so that a single
                // stop performs the deferred logout only once.
                if(GlobalVariable.IS_STOP_VPN_AND_LOGOUT) {
                    GlobalVariable.IS_STOP_VPN_AND_LOGOUT = false;
                    Sag.appLog(Log.DEBUG,"VPN服务停止同时登出");

                    Sag.logout();
                    Sag.appLog(Log.DEBUG,"VPN服务停止同时登出成功");
                    setToConnect();
                    // Released here because the return skips the shared unlock at the end.
                    lock.unlock();
                    return;
                }
                // Cleared before the state changes, so a later stop without a new flag goes to
                // setToConnect.
                if(GlobalVariable.IS_AGW_INVALID) {
                    GlobalVariable.IS_AGW_INVALID = false;
                    setConnecting();
                    Sag.appLog(Log.DEBUG,"由于此前AGW不可用，自动开启流程，尝试获取VPN配置");
                } else {
                    setToConnect();
                }
            }
            lock.unlock();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        is_activity_alive = true;
        setScreenOrientation(this);
        // The same receiver is registered three times, each with a one-action filter; a single
        // unregisterReceiver in onDestroy removes all three. RECEIVER_NOT_EXPORTED limits delivery
        // to broadcasts from this app.
        IntentFilter filter = new IntentFilter("com.vpn.stop");
        ContextCompat.registerReceiver(this, vpnStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter filter_success = new IntentFilter("com.vpn.success");
        ContextCompat.registerReceiver(this, vpnStateReceiver, filter_success, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter filter_fail = new IntentFilter("com.vpn.fail");
        ContextCompat.registerReceiver(this, vpnStateReceiver, filter_fail, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Restores currentState from the global so that a recreated activity starts from the
        // service's current state instead of UNCONNECTED.
        setConnectStatus();
        init();
        lock = new ReentrantLock();
        // Without this registration, onDNSSetupEvent never receives the completion event.
        EventBus.getDefault().register(this);
    }

    /**
     * Masks the size bits of screenLayout, so LARGE and XLARGE screens count as tablets while
     * SMALL and NORMAL screens do not.
     */
    private boolean isTabletDevice(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private void setScreenOrientation(Context context) {
        // Only phone-sized screens are locked to portrait; tablets keep the orientation the system
        // chooses.
        if (!isTabletDevice(context)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 初始化
     */
    public void init() {
        // Reads the file named after the package plus "_preferences", which is the name Android
        // uses for an app's default shared preferences.
        SharedPreferences prefs = this.getSharedPreferences(this.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // A generated value is not written back here, so when nothing is stored each call may pass
        // a different uuid.
        String rn_uuid = prefs.getString("com.aliyun.smartag.uuid", UUID.randomUUID().toString()); //读取存储的uuid，没有则随机生成
        String path = getFilesDir().getAbsolutePath();
        Log.d("path",path);
        Sag.setStoreDir(path);
        // Also called again from onRequestPermissionsResult once every requested permission is
        // granted.
        Sag.loadConfig(rn_uuid);
        Sag.appLog(Log.DEBUG,"****** App启动，开始记录App状态 *******");
    }

    /**
     * 销毁activity时所执行的方法
     */
    @Override
    protected void onDestroy() {
        is_activity_alive = false;
        unregisterReceiver(vpnStateReceiver);

        Sag.appLog(Log.DEBUG,"退出主界面");
        super.onDestroy();
        // The isRegistered check keeps unregister from running for a subscriber that is not
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * 配置变化时，通知登录页当前系统语言
     */
    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final String language = Locale.getDefault().getLanguage();
        // Example: language "en" and country "us" give "en-US" after upper-casing and joining.
        final String country = Locale.getDefault().getCountry().toUpperCase();
        final WritableMap params = Arguments.createMap();
        params.putString("name", "systemLanguage");
        params.putString("languageCode", TextUtils.join("-", new String[]{language, country}));
        RNBridge.getEventSender().sendEvent("LoginPage", params);
    }

    /**
     * Returns null before the first onCreate.
     */
    public static MainActivity getInstance() {
        return mInstance;
    }

    /**
     * 延迟退出程序
     */
    private void waitThenExit() {
        // Handler() binds to the calling thread's looper, so this must run on a thread that has
        // one, such as the main thread of the permission callback.
        new Handler().postDelayed(() -> System.exit(0),1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (PERMISSION_REQUEST_CODE == requestCode) {
            // Any result other than 0 (PackageManager.PERMISSION_GRANTED) exits the app; an empty
            // result array skips the loop and goes straight to init.
            for (int i: grantResults) {
                    if (i != 0) { // 拒绝权限
                        waitThenExit();
                        return;
                    }
            }
            init();
        }
    }

    /**
     * An inner, non-static class, so each instance keeps a reference to its MainActivity; the
     * message string is the only data it carries.
     */
    public class MessageEvent {
        private String message;

        public MessageEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver on the main thread even though DNSTask posts from a
     * pool thread, so startService runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDNSSetupEvent(MessageEvent event) {
        if (event.getMessage() == "event.dns.setup.finished") {
            Sag.appLog(Log.DEBUG,"获取VPN权限成功，开始启动VPN服务");
            Intent intent = new Intent(this, SagVpnService.class);
            intent.putExtra("config", vpnConfig);
            startService(intent.setAction(
                    "com.aliyun.sag.vpn.START"));
        }
    }

    /**
     * activity的回调方法
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Consent granted: DNS setup runs on the thread pool, and the VPN start is triggered later
        // by the event DNSTask posts.
        if (requestCode == VPN_REQUEST_CODE && resultCode == RESULT_OK) {
            //获得vpn权限之后，配置DNS并且开启VPN服务
            ThreadPoolUtil.execute(new DNSTask(this));
        } else {
            Sag.appLog(Constants.logError, "获取VPN权限失败，用户没有选择赋予权限");
            setFailed();
        }
    }

    /**
     * Holds the activity as its Context until run finishes on the pool thread.
     */
    class DNSTask implements Runnable {

        private Context context = null;

        public DNSTask(Context context) {
            this.context = context;
        }
        @Override
        public void run() {
            // Example: two servers join as "first,second". Sag's return value is written to the
            // log.
            List<String> systemDNS = MobiInfoUtil.getSystemDns(context);
            if(!systemDNS.isEmpty()) {
                Sag.appLog(Log.DEBUG, "设置系统dns");
                Sag.appLog(Log.DEBUG, Sag.setSystemDNS(TextUtils.join(",", systemDNS)));
                Sag.appLog(Log.DEBUG, "设置DNS完成");
            }
            // Posted even when no DNS servers were found, so the VPN start never waits on DNS
            // discovery.
            EventBus.getDefault().post(new MessageEvent("event.dns.setup.finished"));
        }
    }

    /**
     * 退出程序
     */
    public void logout() {
        // While connecting or connected, the logout is deferred: the service is asked to stop, and
        // Sag.logout runs in the receiver on "com.vpn.stop" when the flag below is set.
        if(currentState == Constants.ConnectionStatus.CONNECTING || currentState == Constants.ConnectionStatus.CONNECTED) {
            Sag.appLog(Log.DEBUG,"退出时VPN服务未关闭，开始尝试关闭");
            startService(new Intent(this, SagVpnService.class).setAction(
                    "com.aliyun.sag.vpn.STOP"));
            GlobalVariable.IS_STOP_VPN_AND_LOGOUT = true;
        } else {
            Sag.appLog(Log.DEBUG,"退出成功");
            Sag.logout();
        }
    }

    /**
     * HomePage status codes: 1 connecting, 2 connected, 3 disconnecting, 4 for both to-connect and
     * failed.
     */
    public void setConnecting() {
        Sag.appLog(Log.DEBUG,"主界面状态被设置为连接中");
        currentState = Constants.ConnectionStatus.CONNECTING;
        GlobalVariable.CONNECT_STATUS = Constants.ConnectionStatus.CONNECTING;
        final WritableMap params = Arguments.createMap();
        params.putString("name", "uiStatus");
        params.putInt("status", 1);
        RNBridge.getEventSender().sendEvent("HomePage", params);
    }

    public void setConnected() {
        Sag.appLog(Log.DEBUG,"主界面状态被设置为已连接");
        currentState = Constants.ConnectionStatus.CONNECTED;
        GlobalVariable.CONNECT_STATUS = Constants.ConnectionStatus.CONNECTED;
        final WritableMap params = Arguments.createMap();
        params.putString("name", "uiStatus");
        params.putInt("status", 2);
        RNBridge.getEventSender().sendEvent("HomePage", params);

        SharedPreferences pref = PreferencesUtil.getDefaultSharedPreferences(this);
        // When the "move back" preference is on, the app leaves the foreground after connecting;
        // if moveTaskToBack returns false, the home screen is launched instead.
        if (pref.getBoolean("com.aliyun.smartag.move_back_after_connected", false)) {
            if (!this.moveTaskToBack(true)) {
                Intent home_intent = new Intent(Intent.ACTION_MAIN);
                home_intent.addCategory(Intent.CATEGORY_HOME);
                home_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home_intent);
            }
        }
    }

    public void setDisconnecting() {
        Sag.appLog(Log.DEBUG,"主界面状态被设置为断开中");
        currentState = Constants.ConnectionStatus.DISCONNECTING;
        GlobalVariable.CONNECT_STATUS = Constants.ConnectionStatus.DISCONNECTING;
        final WritableMap params = Arguments.createMap();
        params.putString("name", "uiStatus");
        params.putInt("status", 3);
        RNBridge.getEventSender().sendEvent("HomePage", params);
    }

    /**
     * Sends the same status 4 as setFailed; only the stored state tells them apart.
     */
    private void setToConnect() {
        Sag.appLog(Log.DEBUG,"主界面状态被设置为待连接");
        currentState = Constants.ConnectionStatus.UNCONNECTED;
        GlobalVariable.CONNECT_STATUS = Constants.ConnectionStatus.UNCONNECTED;
        final WritableMap params = Arguments.createMap();
        params.putString("name", "uiStatus");
        params.putInt("status", 4);
        RNBridge.getEventSender().sendEvent("HomePage", params);
    }

    public void setFailed() {
        Sag.appLog(Log.DEBUG,"主界面状态被设置为连接失败");
        currentState = Constants.ConnectionStatus.CONNECT_FAILED;
        GlobalVariable.CONNECT_STATUS = Constants.ConnectionStatus.CONNECT_FAILED;
        final WritableMap params = Arguments.createMap();
        params.putString("name", "uiStatus");
        params.putInt("status", 4);
        RNBridge.getEventSender().sendEvent("HomePage", params);
    }

    /**
     * 设置界面的状态码
     */
    private void setConnectStatus() {
        // Has no default, so a value outside these five cases leaves currentState unchanged.
        switch (GlobalVariable.CONNECT_STATUS) {
            case CONNECTED:
                currentState = Constants.ConnectionStatus.CONNECTED;
                break;
            case DISCONNECTING:
                currentState = Constants.ConnectionStatus.DISCONNECTING;
                break;
            case CONNECTING:
                currentState = Constants.ConnectionStatus.CONNECTING;
                break;
            case UNCONNECTED:
                currentState = Constants.ConnectionStatus.UNCONNECTED;
                break;
            case CONNECT_FAILED:
                currentState = Constants.ConnectionStatus.CONNECT_FAILED;
                break;
        }
    }

    /**
     * Clears the broken flag and sends a relogin status of false to HomePage. If the connection
     * was still in progress, it restarts the VPN config load, all while holding the shared lock.
     */
    private void reloginSuccess() {
        lock.lock();
        Sag.appLog(Log.DEBUG,"重新登录成功");
        GlobalVariable.IS_BROKEN = false;
        final WritableMap params = Arguments.createMap();
        params.putString("name", "relogin");
        params.putBoolean("status", false);
        RNBridge.getEventSender().sendEvent("HomePage", params);
        if(GlobalVariable.CONNECT_STATUS == Constants.ConnectionStatus.CONNECTING) {
            Sag.asyncLoadVPNConfig();
        }
        lock.unlock();
    }

    private void reloginFailed() {
        Sag.appLog(Log.DEBUG,"重新登录失败，退回登录界面");
        // Posting to the main looper makes logout, and any startService it calls, run on the main
        // thread whatever thread delivers the login callback.
        new Handler(Looper.getMainLooper()).post(this::logout);
    }

    public void showUpdate(Boolean haveNewVersion) {
        showUpdate(haveNewVersion, null, null);
    }

    /**
     * A null URL is left out of the map instead of being sent as null.
     */
    public void showUpdate(Boolean haveNewVersion, String zh_url, String en_url) {
        final WritableMap params = Arguments.createMap();
        params.putString("name", "checkUpdate");
        params.putBoolean("haveNewVersion", haveNewVersion);
        if(zh_url != null) params.putString("zhHansUrl", zh_url);
        if(en_url != null) params.putString("enUrl", en_url);
        RNBridge.getEventSender().sendEvent("LoginPage", params);
    }

    @Override
    public void handleLogin(String s) {
        // Example: code CODE_SUCCESS or CODE_ALREADY_ONLINE leads to reloginSuccess; the three
        // rejection codes lead to reloginFailed; any other code blocks the calling thread for 5000
        // ms and then returns.
        JSONObject jsonObject = JSONObject.parseObject(s);
        int code = (int)jsonObject.get("code");
        switch (code) {
            case Constants.CODE_SUCCESS:   //登录成功
                reloginSuccess();
                break;
            case Constants.CODE_ALREADY_ONLINE://已在线
                Sag.appLog(Constants.logError, "已在线的情况进行了重新登录，此处有Bug");
                reloginSuccess();
                break;
            case Constants.CODE_FAILED: //SAG ID 不正确
                Sag.appLog(Log.DEBUG,"由于SAG ID不正确，重新登录失败");
                reloginFailed();
                break;
            case Constants.CODE_FORBIDDEN: //密码不正确
                Sag.appLog(Log.DEBUG,"由于账号或密码不正确，重新登录失败");
                reloginFailed();
                break;
            case Constants.CODE_DISABLED: //账号被禁用
                Sag.appLog(Log.DEBUG,"由于账号被管理员禁用，重新登录失败");
                reloginFailed();
                break;
            default:    //其他情况，等待5秒
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 设置RN启动的Component Name
     * @return Component Name
     */
    @Override
    protected String getMainComponentName() {
        // React Native loads the JavaScript root component registered under this exact name.
        return "SAGProject";
    }
}
