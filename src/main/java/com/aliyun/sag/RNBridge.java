/*
 * Connects the React Native UI to the native Sag engine. JavaScript calls the @ReactMethod entry
 * points, and most of them start asynchronous engine work; the engine answers through the callback
 * interfaces this module registers in its constructor. Answers reach JavaScript either through a
 * JS Callback saved in a field when the request was made, or as events sent through the shared
 * NotificationManager to a named page. Connection state is shared with MainActivity (currentState,
 * vpnConfig, lock) and GlobalVariable, and the VPN is stopped by sending SagVpnService an intent
 * with the STOP action. Three boolean settings are kept in the default SharedPreferences.
 */
package com.aliyun.sag;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.sag.constants.Constants;
import com.aliyun.sag.core.SagVpnService;
import com.aliyun.sag.util.GlobalVariable;
import com.aliyun.sag.util.MobiInfoUtil;
import com.aliyun.sag.util.PreferencesUtil;
import com.aliyun.sag.util.ThreadPoolUtil;
import com.aliyun.sag.util.ZipUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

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
 * One instance is the handler for all eight engine callback interfaces listed here. The
 * constructor registers it for each one, so engine answers arrive at the handle* methods below,
 * often on a thread other than the one that made the request.
 */
public class RNBridge extends ReactContextBaseJavaModule implements LoginCallback, NotificationCallback, LoadVPNConfigCallback, ModifyPasswordCallback, LoginWithEcodeCallback,
        SendVerifyCodeBySMSCallback, ValidAgainCallback, BindSocketCallback {
    /**
     * Request code that ties the VPN consent activity result back to this flow;
     * handleLoadVPNConfig uses the same value on both of its paths so that MainActivity sees one
     * code.
     */
    private static final int VPN_REQUEST_CODE = 0x0F;
    /**
     * Static so that getEventSender and the event code can reach the context without an instance;
     * each new construction replaces both static fields.
     */
    private static ReactApplicationContext myReactContext;
    private static NotificationManager eventSender;
    /**
     * JS callbacks are saved when a request starts and read when the engine answers. React Native
     * lets each Callback be invoked once, so every new request stores a fresh one.
     */
    private Callback loginCallback = null;
    private Callback loginECodeCallback = null;
    private Callback sendVerifyCodeBySMSCallback = null;
    private Callback validAgainCallback = null;
    /**
     * The credentials and login target are kept from the login request until the matching handle*
     * success branch copies them into GlobalVariable. Each login call overwrites them.
     */
    private String account = null;
    private String passwd = null;
    private String sagId = null;
    private String eCode = null;
    private String region = null;
    /**
     * These two flags track the two reconnect kinds on their own; the reconnecting event goes to
     * SystemConfig only when both are false again.
     */
    private boolean controllerReconnecting = false;  //管控是否正在重连
    private boolean tunnelReconnecting = false;  //内网是否正在重连
    /**
     * One shared client serves every update check, so all checks reuse its connection pool.
     */
    OkHttpClient client = new OkHttpClient();
    //获取NotificationManager
    public RNBridge(ReactApplicationContext reactContext){
        // Both statics are set before registration, so eventSender already exists when the first
        // engine callback arrives.
        super(reactContext);
        myReactContext = reactContext;
        eventSender = new NotificationManager(myReactContext);
        Sag.registerLoginCallback(this);
        Sag.registerNotificationCallback(this);
        Sag.registerLoadVPNConfigCallback(this);
        Sag.registerModifyPasswordCallback(this);
        Sag.registerLoginWithEcodeCallback(this);
        Sag.registerAsyncSendVerifyCodeBySMS(this);
        Sag.registerAsyncValidAgain(this);
        Sag.registerBindSocketCallback(this);
    }

    /**
     * Lets other classes send JS events through the same NotificationManager. It returns null
     * until the first RNBridge has been constructed.
     */
    public static NotificationManager getEventSender(){
        return eventSender;
    }

    /**
     * Sends a JS-side log line into the engine's log with the level the caller gives.
     */
    @ReactMethod
    public void appLog(int level, String message){
        Sag.appLog(level, message);
    }

    /**
     * 设置增量更新路由表
     * @param liveUpdate 路由表更新方式，true为增量更新，false为非增量更新
     */
    @ReactMethod
    public void setLiveUpdateRouteTable(boolean liveUpdate, Callback callback){

        // The engine call runs on the thread pool, not the React Native module thread, and its
        // string result is handed to the JS callback from that pool thread.
        ThreadPoolUtil.execute(new Runnable(){

            @Override
            public void run() {
                //设置增量更新路由表
                String result = Sag.setLiveUpdateRouteTable(liveUpdate);
                callback.invoke(result);
            }

        });

    }

    /**
     * 设置优先选择主备链路
     */
    @ReactMethod
    public void setDirectLink(boolean directLink, Callback callback){

        // Same pattern as setLiveUpdateRouteTable. The result string comes straight from
        // Sag.setDirectLink.
        ThreadPoolUtil.execute(new Runnable(){

            @Override
            public void run() {
                //设置优先主备链路
                String result = Sag.setDirectLink(directLink);
                callback.invoke(result);
            }

        });

    }

    /**
     * Returns nothing directly. The answer goes out as a systemLanguage event to LoginPage.
     */
    @ReactMethod
    public void getSystemLanguage(){
        //获取当前语言环境的语言信息
        String language = Locale.getDefault().getLanguage();
        //获取当前语言环境的国家/地区信息
        String country = Locale.getDefault().getCountry().toUpperCase();

        WritableMap data = Arguments.createMap();
        data.putString("name","systemLanguage");
        // The code is the language and the upper-cased country joined by a hyphen, for example
        // "en" and "us" give "en-US". An empty country still adds the hyphen and gives "en-".
        data.putString("languageCode", TextUtils.join("-", new String[]{language, country}));
        eventSender.sendEvent("LoginPage",data);
    }

    /**
     * Opens the fixed address in whatever app handles ACTION_VIEW, started from the MainActivity
     * instance.
     */
    @ReactMethod
    public void gotoUpdate(){
        Uri uri = Uri.parse("http://www.baidu.com");

        Intent intent=new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(uri);
        MainActivity.getInstance().startActivity(intent);
    }

    /**
     * Returns true only when v2 is strictly newer than v1. Segments are compared as numbers from
     * left to right, and missing segments count as 0. For example, "1.2" vs "1.10" gives 2 < 10,
     * so true. "1.2.0" vs "1.2" is equal, so false. Every segment must be numeric or
     * Integer.parseInt throws.
     */
    private Boolean isUpgrade(String v1, String v2) {
        // The dot is escaped because split takes a regex; an unescaped "." would match every
        // character.
        String[] version1Array = v1.split("\\.");
        String[] version2Array = v2.split("\\.");
        int i = 0;
        // The loop runs to the longer array's length, so the shorter version is padded with zeros,
        // as with "1.2.0" against "1.2".
        while (i < Math.max(version1Array.length, version2Array.length)) {
            int num1 = i < version1Array.length ? Integer.parseInt(version1Array[i]) : 0;
            int num2 = i < version2Array.length ? Integer.parseInt(version2Array[i]) : 0;
            if (num2 != num1) {
                // The first differing segment decides. For "2.0" against "1.9": at i=0 num1=2 and
                // num2=1, so it returns 2<1, which is false.
                return num1 < num2;
            }
            // 如果 num1 等于 num2，则比较右边的数值（如果右边数值不为空）
            i++;
        }
        // 如果所有从左到右的数值都相同，则字符串相等
        return false;
    }

    @ReactMethod
    public void checkUpdate(){
        // A malformed URL only logs and returns. In that case showUpdate is never called for this
        // check.
        URL url;
        try {
            url = new URL("https://downloads.example/android_apk/android.json");
        } catch (Exception e) {
            Log.d("RNBridge", "获取最新版本URL失败" + e.toString());
            return;
        }
        // The request is queued with enqueue, so both handlers below run on an OkHttp worker
        // thread, not the thread that called checkUpdate.
        Request request = new Request.Builder()
                .url(url)
                .build();
        Sag.appLog(Constants.logDebug, "检查更新，当前版本号为: " + MobiInfoUtil.getVersionName() + "." + MobiInfoUtil.getVersionCode());
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("RNBridge", "下载更新文件失败");
                // Network failure is reported to MainActivity as no update available.
                MainActivity.getInstance().showUpdate(false);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) { // Success
                    // The body is parsed as a JSON object. Missing fields become the string "null"
                    // through String.valueOf.
                    JSONObject json = JSONObject.parseObject(response.body().string());
                    String latestVersion = String.valueOf(json.get("version"));
                    String descrptions = String.valueOf(json.get("descrptions"));
                    String eventType = String.valueOf(json.get("os"));
                    // minTarget must be an integer string. If it is missing it becomes "null",
                    // Integer.valueOf throws, and no showUpdate call is reached for this response.
                    Integer minTarget = Integer.valueOf(String.valueOf(json.get("minTarget")));
                    String url = String.valueOf(json.get("url"));
                    String globalUrl = String.valueOf(json.get("global_url"));
                    // Compares the installed version name with the published one. A non-numeric
                    // segment in either makes isUpgrade throw.
                    Boolean res = isUpgrade(MobiInfoUtil.getVersionName(), latestVersion);
                    // An update is offered only when the device API level is at least minTarget
                    // and the published version is strictly newer; any other case reports no
                    // update.
                    if (Build.VERSION.SDK_INT >= minTarget && res== true) {
                        MainActivity.getInstance().showUpdate(res, url, globalUrl);
                    }
                    else {
                        MainActivity.getInstance().showUpdate(false);
                    }
                } else {
                    Log.d("RNBridge", "下载更新文件错误");
                    // On a non-200 status the response is closed before falling back to no update.
                    response.close();
                    MainActivity.getInstance().showUpdate(false);
                }
            }
        });
    }

    /**
    * 使用Sag ID登陆
    * @param account 用户账号
    * @param passwd 用户认证密码
     * @param sagId SAG ID
     * @param directLink 是否优先主备链路
     * @param callback JS登陆回调
    */
    @ReactMethod
    public void login(String account, String passwd, String sagId, boolean directLink, Callback callback){
        Sag.appLog(Constants.logDebug, "尝试用sag ID进行登陆");
        // The callback and credentials must be stored before asyncLogin, because handleLogin reads
        // them when the engine answers.
        this.loginCallback = callback;
        this.account = account;
        this.passwd = passwd;
        this.sagId = sagId;
        // Clearing this flag marks the new session as not stopped by the user. Other code reads
        // it.
        GlobalVariable.IS_STOP_VPN_AND_LOGOUT = false;
        //设置是否优先主备链路
        Sag.setDirectLink(directLink);
        // Returns at once; the outcome arrives later through handleLogin.
        Sag.asyncLogin(account,passwd, sagId);
    }

    /**
     * 使用企业码登陆
     * @param account 用户账号
     * @param passwd 用户认证密码
     * @param eCode 企业码
     * @param region 用户选择的漫游地域
     * @param directLink 是否优先主备链路
     * @param callback JS登陆回调
     */
    @ReactMethod
    public void loginWithEcode(String account, String passwd, String eCode, String region, boolean directLink, Callback callback) {
        Sag.appLog(Constants.logDebug, "尝试用企业码进行登陆");
        // The enterprise-code flow saves its own callback field, so its results go to
        // handleLoginWithEcode, not to the plain login callback.
        this.loginECodeCallback = callback;
        this.account = account;
        this.passwd = passwd;
        this.eCode = eCode;
        this.region = region;
        GlobalVariable.IS_STOP_VPN_AND_LOGOUT = false;
        //设置是否优先主备链路
        Sag.setDirectLink(directLink);
        // The outcome arrives later through handleLoginWithEcode, which copies eCode and region
        // into GlobalVariable on success.
        Sag.asyncLoginWithEcode(account,passwd, eCode, region);
    }


    /**
     * 用户选择通过SMS获取验证码时候
     * @param callback JS 验证码回调
     */
    @ReactMethod
    public void sendVerifyCodeBySMS(Callback callback) {
        Sag.appLog(Constants.logDebug, "请求验证码");
        // The callback must be stored first, because handleSendVerifyCodeBySMS invokes it without
        // a null check.
        this.sendVerifyCodeBySMSCallback = callback;
        Sag.asyncSendVerifyCodeBySMS();
    }

    /**
     * 设置漫游地域
     * @param region 漫游地域
     * @param callback js修改地域回调
     */
    @ReactMethod
    public void setRegionPreference(String region, Callback callback) {
        Sag.appLog(Constants.logDebug, "切换漫游地域");
        // Runs on the pool, and the engine's result string goes back to the JS callback from that
        // thread.
        ThreadPoolUtil.execute(new Runnable(){

            @Override
            public void run() {
                String result = Sag.setRegionPreference(region);
                callback.invoke(result);
            }

        });
    }

    /**
     * 二次认证
     * @param valid_data 短信验证码或者MFA验证码
     * @param callback js 二次认证回调
     */
    @ReactMethod
    public void validAgain(String valid_data, Callback callback) {
        Sag.appLog(Constants.logDebug, "进行二次认证");
        // The answer arrives through handleValidAgain, which invokes this stored callback with the
        // engine's result.
        this.validAgainCallback = callback;
        Sag.asyncValidAgain(valid_data);
    }

    /**
     * 获取应用版本号
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getVersion(){
        // Blocking synchronous method: JS gets the string as a return value instead of through a
        // callback.
        return MobiInfoUtil.getVersionName();
    }
    /**
     * 获取系统版本号
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getSystemVersion(){
        // Returns the Android release string, for example "13", not the numeric API level.
        return android.os.Build.VERSION.RELEASE;
    }


    /**
     * Exposed to JS but does nothing.
     */
    @ReactMethod
    public void getversionok(){
    }

    /**
     * ACTION_MAIN with CATEGORY_HOME brings up the launcher, so the app goes to the background
     * instead of finishing.
     */
    @ReactMethod
    public void backHome() {
        Sag.appLog(Constants.logDebug, "返回桌面");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ActivityCompat.startActivity(getCurrentActivity(), intent,null);
    }

    @ReactMethod
    public void getLocalIpAddress(Callback callback) {
        // Returns whatever GlobalVariable holds at the time of the call; no lookup is done here.
        callback.invoke(GlobalVariable.IPAddress);
    }

    @ReactMethod
    public void getDnsAddress(Callback callback) {
        callback.invoke(GlobalVariable.dnsAddress);
    }

    @ReactMethod
    public void getVPNConfigInfo(Callback callback) {
        // The three values are passed as separate callback arguments in the order address, DNS,
        // bandwidth.
        callback.invoke(GlobalVariable.IPAddress, GlobalVariable.dnsAddress, GlobalVariable.bandwidth);
    }

    @ReactMethod
    public void logout() {
        // The logout itself is done by MainActivity; this method only logs and delegates.
        Sag.appLog(Constants.logDebug, "开始退出登陆");
        MainActivity.getInstance().logout();
    }

    @ReactMethod
    public void autoBoot(boolean autoBoot) {
        Sag.appLog(Constants.logDebug, "开机启动：" + autoBoot);
        // commit writes synchronously, so the value is saved by the time the method returns. Its
        // boolean result is ignored.
        SharedPreferences mSystemSetting = PreferencesUtil.getDefaultSharedPreferences(MainApplication.getInstance());
        SharedPreferences.Editor editor = mSystemSetting.edit();
        editor.putBoolean("com.aliyun.smartag.auto_boot", autoBoot);
        editor.commit();
    }

    @ReactMethod
    public void autoReconn(boolean autoReconnect) {
        Sag.appLog(Constants.logDebug, "自动重连：" + autoReconnect);
        SharedPreferences mSystemSetting = PreferencesUtil.getDefaultSharedPreferences(MainApplication.getInstance());
        SharedPreferences.Editor editor = mSystemSetting.edit();
        editor.putBoolean("com.aliyun.smartag.auto_reconnect", autoReconnect);
        editor.commit();
    }

    @ReactMethod
    public void moveBack(boolean moveBackAfterConnected) {
        Sag.appLog(Constants.logDebug, "连接后切至后台："+  moveBackAfterConnected);
        SharedPreferences mSystemSetting = PreferencesUtil.getDefaultSharedPreferences(MainApplication.getInstance());
        SharedPreferences.Editor editor = mSystemSetting.edit();
        editor.putBoolean("com.aliyun.smartag.move_back_after_connected",  moveBackAfterConnected);
        editor.commit();
    }

    /**
     * All three keys default to false when never set. They are returned under the short names
     * startup, reconn and mvback.
     */
    @ReactMethod
    public void getSysSetting(Callback callback) {
        SharedPreferences mSystemSetting = PreferencesUtil.getDefaultSharedPreferences(MainApplication.getInstance());
        boolean autoBoot = mSystemSetting.getBoolean("com.aliyun.smartag.auto_boot", false);
        boolean autoReconnect = mSystemSetting.getBoolean("com.aliyun.smartag.auto_reconnect", false);
        boolean moveBack = mSystemSetting.getBoolean("com.aliyun.smartag.move_back_after_connected", false);
        WritableMap data = Arguments.createMap();
        data.putBoolean("startup", autoBoot);
        data.putBoolean("reconn", autoReconnect);
        data.putBoolean("mvback", moveBack);
        callback.invoke(data);
    }

    /**
     * React Native exposes this module to JS under this name.
     */
    @Override
    public String getName(){
        return "RNBridge";
    }

    /**
     * The engine's result string is logged and passed on unchanged. It relies on
     * sendVerifyCodeBySMS having stored the callback first.
     */
    @Override
    public void handleSendVerifyCodeBySMS(String verifyCodeBySMSBack) {
        Sag.appLog(Constants.logDebug, verifyCodeBySMSBack);
        this.sendVerifyCodeBySMSCallback.invoke(verifyCodeBySMSBack);
    }

    /**
     * Passes the engine's answer to the callback stored by the last validAgain call.
     */
    @Override
    public void handleValidAgain(String validDataBack) {
        Sag.appLog(Constants.logDebug, validDataBack);
        this.validAgainCallback.invoke(validDataBack);
    }

    /**
     * The JS callback is invoked at once on the engine's thread. The global state update is posted
     * to the main thread and runs afterwards.
     */
    @Override
    public void handleLoginWithEcode(String loginResultJson) {
        //解析登陆结果JSON
        JSONObject loginResult = JSONObject.parseObject(loginResultJson);
        // The code field must hold an Integer. A missing code throws NullPointerException on
        // unboxing, and another numeric type throws ClassCastException.
        int code = (int) loginResult.get("code");
        String message = (String) loginResult.get("message");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The null check covers an engine answer that arrives before any loginWithEcode call has
        // stored a callback.
        if (loginECodeCallback != null) {
            loginECodeCallback.invoke(loginResultJson);
        }
        mainHandler.post(() -> {
            if (code == Constants.CODE_SUCCESS) {
                Sag.appLog(Constants.logDebug, "登陆成功");
                //输出登陆结果
                Sag.appLog(Constants.logDebug, loginResultJson);
                // Only success changes global state. Every other code only logs, so a failed login
                // leaves the previous globals as they were.
                GlobalVariable.IS_LOGIN = true;
                GlobalVariable.IS_BROKEN = false;
                GlobalVariable.USERNAME = account;
                GlobalVariable.PASSWORD = passwd;
                GlobalVariable.ECODE = eCode;
                GlobalVariable.REGION = region;
            } else if (code == Constants.CODE_CONNECT_SERVICE_FAILED) {
                Sag.appLog(Constants.logDebug, "登陆失败，无法连接服务器");
            } else if (code == Constants.CODE_FORBIDDEN) {
                //提示用户账号或密码不正确
                Sag.appLog(Constants.logDebug, "登陆失败，账号或密码不正确");
            } else if (code == Constants.CODE_AUTHENTICATION_FAILED) {
                //账号无有效授权
                Sag.appLog(Constants.logDebug, "登陆失败，授权失败");
            } else if (code == Constants.CODE_MULTIPLE_LOGIN) {
                //账号在多个设备上登陆
                Sag.appLog(Constants.logDebug, "登陆失败，账号已在另一设备上登陆");
            } else if (code == Constants.CODE_PREVIOUS_CONNECTION) {
                //此前的连接没有结束
                Sag.appLog(Constants.logDebug, "登陆失败，此前的连接未结束");
            } else if (code == Constants.CODE_DISABLED) {
                //账号被管理员禁用
                Sag.appLog(Constants.logDebug, "登陆失败，账号被管理员禁用");
            } else if (code == Constants.CODE_FAILED) {
                //提示用户企业码不正确
                Sag.appLog(Constants.logDebug, "登陆失败，企业码不正确");
            } else if (code == Constants.CODE_REGION_INVALID) {
                //指定的区域不可用
                Sag.appLog(Constants.logDebug, "登陆失败，指定的区域不可用");
            } else {
                //提示用户其他错误
                Sag.appLog(Constants.logDebug, "登陆失败，其他错误");
            }
        });
    }

    /**
     * Same flow as handleLoginWithEcode, but success stores sagId instead of eCode and region, and
     * no region-invalid branch exists.
     */
    @Override
    public void handleLogin(String loginResultJson) {
        //解析登陆结果JSON
        JSONObject loginResult = JSONObject.parseObject(loginResultJson);
        int code = (int) loginResult.get("code");
        String message = (String) loginResult.get("message");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Uses loginCallback, which only the sagId login path sets.
        if (loginCallback != null) {
            loginCallback.invoke(loginResultJson);
        }
        mainHandler.post(() -> {
            if (code == Constants.CODE_SUCCESS) {
                Sag.appLog(Constants.logDebug, "登陆成功");
                GlobalVariable.IS_LOGIN = true;
                GlobalVariable.IS_BROKEN = false;
                GlobalVariable.USERNAME = account;
                GlobalVariable.PASSWORD = passwd;
                GlobalVariable.SAG_ID = sagId;
            } else if (code == Constants.CODE_CONNECT_SERVICE_FAILED) {
                Sag.appLog(Constants.logDebug, "登陆失败，无法连接服务器");
            } else if (code == Constants.CODE_FORBIDDEN) {
                //提示用户账号或密码不正确
                Sag.appLog(Constants.logDebug, "登陆失败，账号或密码不正确");
            } else if (code == Constants.CODE_AUTHENTICATION_FAILED) {
                //账号无有效授权
                Sag.appLog(Constants.logDebug, "登陆失败，授权失败");
            } else if (code == Constants.CODE_MULTIPLE_LOGIN) {
                //账号在多个设备上登陆
                Sag.appLog(Constants.logDebug, "登陆失败，账号已在另一设备上登陆");
            } else if (code == Constants.CODE_PREVIOUS_CONNECTION) {
                //此前的连接没有结束
                Sag.appLog(Constants.logDebug, "登陆失败，此前的连接未结束");
            } else if (code == Constants.CODE_DISABLED) {
                //账号被管理员禁用
                Sag.appLog(Constants.logDebug, "登陆失败，账号被管理员禁用");
            } else if (code == Constants.CODE_FAILED) {
                //提示用户企业码不正确
                Sag.appLog(Constants.logDebug, "登陆失败，企业码不正确");
            } else {
                //提示用户其他错误
                Sag.appLog(Constants.logDebug, "登陆失败，其他错误");
            }
        });
    }

    /**
     * A single button toggles by state. Unconnected or failed starts connecting; connected starts
     * disconnecting; any other state, such as connecting or disconnecting, is ignored.
     */
    @ReactMethod
    public void clickConnectButton() {
        if(MainActivity.currentState.equals(Constants.ConnectionStatus.UNCONNECTED) || MainActivity.currentState.equals(Constants.ConnectionStatus.CONNECT_FAILED)) {
            Sag.appLog(Constants.logInfo, "用户在连接失败或者待连接时点击连接按钮");
            // The state is set to CONNECTING before the async load. A second tap before the config
            // arrives therefore matches neither branch and does nothing.
            MainActivity.currentState = Constants.ConnectionStatus.CONNECTING;
            GlobalVariable.CONNECT_STATUS = Constants.ConnectionStatus.CONNECTING;

            //将主界面状态设置为连接中
            WritableMap connectingEvent = Arguments.createMap();
            connectingEvent.putString("name","uiStatus");
            // Status 1 is the connecting UI state. 3 below is disconnecting, and connectBroken
            // sends 0 to reset the UI.
            connectingEvent.putInt("status",1);
            eventSender.sendEvent("HomePage",connectingEvent);

            //异步加载VPN配置
            Sag.asyncLoadVPNConfig();
            Sag.appLog(Constants.logDebug, "尝试获取VPN配置");
        } else if(MainActivity.currentState.equals(Constants.ConnectionStatus.CONNECTED)) {
            //点击连接按钮
            Sag.appLog(Constants.logInfo, "用户在已连接时点击连接按钮");
            MainActivity.currentState = Constants.ConnectionStatus.DISCONNECTING;
            GlobalVariable.CONNECT_STATUS = Constants.ConnectionStatus.DISCONNECTING;
            Sag.appLog(Constants.logDebug, "主界面状态被设置为断开中");

            //将主界面状态设置为断开中
            WritableMap disconnectingEvent = Arguments.createMap();
            disconnectingEvent.putString("name","uiStatus");
            disconnectingEvent.putInt("status",3);
            eventSender.sendEvent("HomePage",disconnectingEvent);

            //发送关闭VPN的intent
            Intent stopIntent = new Intent(MainActivity.getInstance(), SagVpnService.class);
            // The service is stopped through an intent with this action rather than by
            // stopService, so SagVpnService handles the shutdown itself.
            stopIntent.setAction("com.aliyun.sag.vpn.STOP");
            MainActivity.getInstance().startService(stopIntent);
        }
    }

    //将引擎传入的socket绑定到当前网络
    @Override
    public String handleBindSocket(long fd) {
        Network currentNetwork = NetWorkMonitorManager.getInstance().getNetwork();
        //网络为空则返回不支持
        if(currentNetwork == null) {
            return "Not Supported";
        }
        FileDescriptor fileDescriptor = new FileDescriptor();
        try {
            // FileDescriptor has no public way to wrap a raw int, so its private descriptor field
            // is set by reflection. The long fd is cast to int.
            Field f = FileDescriptor.class.getDeclaredField("descriptor");
            f.setAccessible(true);
            f.setInt(fileDescriptor, (int) fd);
            // Network.bindSocket(FileDescriptor) exists only from API 23 (M), so older devices get
            // Not Supported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                currentNetwork.bindSocket(fileDescriptor);
            } else {
                return "Not Supported";
            }
        } catch (Exception e) {
            Sag.appLog(Constants.logError, e.toString());
            // Reflection or bind errors are returned as text instead of thrown, so the engine gets
            // the reason.
            return e.toString();
        }
        return "";
    }

    @Override
    public void handleNotification(String notificationJson) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The lock is held across the whole switch, so notifications are handled one at a time and
        // never overlap other holders of MainActivity.lock. The unlock is in finally, so a
        // notification that throws still releases it.
        MainActivity.lock.lock();
        try {
            JSONObject notification = JSONObject.parseObject(notificationJson);
            // The code must be an Integer; codes that no case matches are ignored silently.
            int code =  (int) notification.get("code");
            switch(code) {
                case Constants.CODE_SERVER_INVALID: //当前AGW不可用
                    Sag.appLog(Constants.logError, "收到通知，当前AGW不可用");
                    // The flag is set at once. The UI change and the service stop are posted to
                    // the main thread.
                    GlobalVariable.IS_AGW_INVALID = true;
                    Handler mainHandlerStopVpn = new Handler(Looper.getMainLooper());
                    mainHandlerStopVpn.post(() -> {
                        //将主界面状态设置为断开中
                        MainActivity.getInstance().setDisconnecting();
                        //发送关闭VPN的intent
                        Intent stopIntent = new Intent(MainActivity.getInstance(), SagVpnService.class);
                        stopIntent.setAction("com.aliyun.sag.vpn.STOP");
                        MainActivity.getInstance().startService(stopIntent);
                    });
                    break;
                case Constants.CODE_TUNNEL_STATUS: // 隧道汇报状态
                    Sag.appLog(Constants.logDebug, "收到通知，隧道汇报状态");
                    break;
                case Constants.CODE_CONNECTION_BROKEN: //异常：隧道与管控断开连接
                    Sag.appLog(Constants.logError, "收到通知，与管控的连接已断开");
                    // Only sets the broken flag. No UI event or logout happens here.
                    if (!GlobalVariable.IS_BROKEN){
                        GlobalVariable.IS_BROKEN = true;
                    }
                    break;
                case Constants.CODE_DISABLE_BY_ADMIN: //被管理员踢出账号
                    Sag.appLog(Constants.logError, "收到通知，管理员强制要求下线");
                    mainHandler.post(() -> {
                        connectBroken(Constants.CODE_DISABLE_BY_ADMIN);
                    });
                    break;
                case Constants.CODE_CONTROLLER_RECONNECTING: //连接管控重连
                    Sag.appLog(Constants.logError, "收到通知，管控重连中");
                    // Marks the session as broken and the controller as reconnecting. JS is told
                    // through relogin status true, which is cleared again by the
                    // controller-reconnected case.
                    GlobalVariable.IS_BROKEN = true;
                    controllerReconnecting = true;
                    //设置js中重登录状态
                    WritableMap reloginStartEvent = Arguments.createMap();
                    reloginStartEvent.putString("name", "relogin");
                    reloginStartEvent.putBoolean("status", true);
                    eventSender.sendEvent("HomePage", reloginStartEvent);
                    break;
                case Constants.CODE_TUNNEL_RECONNECTING: //内网重连中
                    Sag.appLog(Constants.logError, "收到通知，内网重连中");
                    // Called directly on the notification thread, unlike the posted calls in other
                    // cases.
                    MainActivity.getInstance().setConnecting();
                    tunnelReconnecting = true;
                    break;
                case Constants.CODE_CONTROLLER_RECONNECTED: //连接管控完成
                    Sag.appLog(Constants.logError, "收到通知，管控重连成功");
                    GlobalVariable.IS_BROKEN = false;
                    controllerReconnecting = false;
                    //设置js中重登录状态
                    WritableMap reloginEndEvent = Arguments.createMap();
                    reloginEndEvent.putString("name", "relogin");
                    reloginEndEvent.putBoolean("status", false);
                    eventSender.sendEvent("HomePage", reloginEndEvent);
                    // At this point only tunnelReconnecting decides. If the controller reconnects
                    // while the tunnel is still reconnecting, no event is sent here; the later
                    // tunnel-reconnected case sends it.
                    if(!tunnelReconnecting && !controllerReconnecting) {
                        WritableMap reconnectingEvent = Arguments.createMap();
                        reconnectingEvent.putString("name", "reconnecting");
                        eventSender.sendEvent("SystemConfig", reconnectingEvent);
                    }
                    break;
                case Constants.CODE_TUNNEL_RECONNECTED: //内网重连完成
                    Sag.appLog(Constants.logError, "收到通知，内网重连成功");
                    MainActivity.getInstance().setConnected();
                    tunnelReconnecting = false;
                    // Mirror of the controller case: the event goes out only if the controller is
                    // not still reconnecting.
                    if(!tunnelReconnecting && !controllerReconnecting) {
                        WritableMap reconnectingEvent = Arguments.createMap();
                        reconnectingEvent.putString("name", "reconnecting");
                        eventSender.sendEvent("SystemConfig", reconnectingEvent);
                    }
                    break;
                case Constants.CODE_NEED_SECOND_VERIFICATION: //需要二次认证
                    Sag.appLog(Constants.logDebug, "收到通知，需要二次认证");
                    // extra is a nested JSON value, turned to a string and parsed again. A missing
                    // extra throws NullPointerException on toString.
                    JSONObject extra = JSONObject.parseObject(notification.get("extra").toString());
                    String phoneNumber = String.valueOf(extra.get("phoneNumber"));
                    Sag.appLog(Constants.logDebug, "手机号：" + phoneNumber);
                    WritableMap secondAuthEvent = Arguments.createMap();
                    secondAuthEvent.putString("name", "secondAuth");
                    secondAuthEvent.putBoolean("status", true);
                    secondAuthEvent.putString("phoneNumber", phoneNumber);
                    eventSender.sendEvent("HomePage", secondAuthEvent);
                    break;
                case Constants.CODE_STATUS_TUNNELIPCHANGED: //重连时隧道IP发生改变
                    Sag.appLog(Constants.logError, "重连时隧道IP发生改变");
                    // The state is set to DISCONNECTING before the stop intent. The reConnect
                    // event then asks the HomePage to connect again.
                    MainActivity.currentState = Constants.ConnectionStatus.DISCONNECTING;
                    GlobalVariable.CONNECT_STATUS = Constants.ConnectionStatus.DISCONNECTING;
                    //发送关闭VPN的intent
                    MainActivity.getInstance().startService(new Intent(MainActivity.getInstance(), SagVpnService.class).setAction("com.aliyun.sag.vpn.STOP"));
                    WritableMap tunnelIpChangedEvent = Arguments.createMap();
                    tunnelIpChangedEvent.putString("name", "reConnect");
                    eventSender.sendEvent("HomePage", tunnelIpChangedEvent);
                    break;
                case Constants.CODE_STATUS_ROUTE_UPDATE: //重连时隧道IP发生改变
                    Sag.appLog(Constants.logError, "重连时隧道IP发生改变");
                    // Same handling as the tunnel-IP case: stop the VPN and send reConnect to the
                    // HomePage.
                    MainActivity.currentState = Constants.ConnectionStatus.DISCONNECTING;
                    GlobalVariable.CONNECT_STATUS = Constants.ConnectionStatus.DISCONNECTING;
                    //发送关闭VPN的intent
                    MainActivity.getInstance().startService(new Intent(MainActivity.getInstance(), SagVpnService.class).setAction("com.aliyun.sag.vpn.STOP"));
                    WritableMap routeUpdateEvent = Arguments.createMap();
                    routeUpdateEvent.putString("name", "reConnect");
                    eventSender.sendEvent("HomePage", routeUpdateEvent);
                    break;
            }
        } finally {
            MainActivity.lock.unlock();
        }
    }

    /**
     * Answer to asyncLoadVPNConfig. The cases that return handle their own outcome; any code not
     * listed falls through to the failure handling at the end.
     */
    @Override
    public void handleLoadVPNConfig(String vpnConfigJson) {
        JSONObject vpnConfig = JSONObject.parseObject(vpnConfigJson);
        int code = (int) vpnConfig.get("code");
        switch(code) {
            case Constants.CODE_SUCCESS:
                Sag.appLog(Constants.logDebug, "加载VPN配置成功");
                // The config is saved to MainActivity.vpnConfig before either path below runs.
                Intent prepareIntent = SagVpnService.prepare(MainActivity.getInstance());
                //保存VPN配置
                MainActivity.vpnConfig = vpnConfigJson;
                // A null intent takes the branch that calls onActivityResult directly with
                // RESULT_OK, so both paths reach MainActivity's result handler with
                // VPN_REQUEST_CODE.
                if (prepareIntent != null) {
                    MainActivity.getInstance().startActivityForResult(prepareIntent, VPN_REQUEST_CODE);
                } else {
                    MainActivity.getInstance().onActivityResult(VPN_REQUEST_CODE, Activity.RESULT_OK, null);
                }
                return;
            // Both quota errors are sent to the HomePage as an errorCode event holding the numeric
            // code as a string.
            case Constants.CODE_ERROR_MONTHLY_LIMIT:
            case Constants.CODE_ERROR_RESOURCE_EHAUSTED:
                WritableMap errorCodeEvent = Arguments.createMap();
                errorCodeEvent.putString("name", "errorCode");
                errorCodeEvent.putString("errorCode", String.valueOf(vpnConfig.get("code")));
                eventSender.sendEvent("HomePage", errorCodeEvent);
                return;
            // These codes return without an event, a retry or a state change.
            case Constants.CODE_LOAD_VPN_RUNNING:
                //不做处理
                return;
            case Constants.CODE_CONNECTION_BROKEN:
            case Constants.CODE_CANCEL_BY_LOGOUT:
                //不做处理
                return;
            // The failed state is posted to the main thread, while logout runs at once on the
            // calling thread, before the errorCode event is sent.
            case Constants.CODE_USER_NOT_ONLINE:
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(MainActivity.getInstance()::setFailed);
                MainActivity.getInstance().logout();
                WritableMap notOnlineEvent = Arguments.createMap();
                notOnlineEvent.putString("name", "errorCode");
                notOnlineEvent.putString("errorCode", String.valueOf(vpnConfig.get("code")));
                eventSender.sendEvent("HomePage", notOnlineEvent);
                return;
        }
        Sag.appLog(Constants.logDebug, "加载VPN配置失败");
        SharedPreferences mSystemSetting = PreferencesUtil.getDefaultSharedPreferences(MainApplication.getInstance());
        boolean autoReconnect = mSystemSetting.getBoolean("com.aliyun.smartag.auto_reconnect", false);
        // With auto reconnect on, the load is started again, and its answer re-enters this method.
        // Every unhandled code therefore retries until one of the cases above is reached.
        if(autoReconnect) {
            Sag.asyncLoadVPNConfig();
        } else {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(MainActivity.getInstance()::setFailed);
        }
    }


    //连接异常时重置界面状态并退出登陆
    private void connectBroken(Integer failedReason) {
        // The two codes only choose the log line. Both paths then reset the UI with status 0 and
        // log out.
        if(failedReason == Constants.CODE_CONNECTION_BROKEN) {
            Sag.appLog(Constants.logDebug, "由于与管控连接断开，弹出回到登陆界面提示框");
        } else if(failedReason == Constants.CODE_DISABLE_BY_ADMIN) {
            Sag.appLog(Constants.logDebug, "由于被管理员强制退出，弹出回到登陆界面提示框");
        }
        WritableMap data = Arguments.createMap();
        data.putString("name","uiStatus");
        data.putInt("status",0);
        eventSender.sendEvent("HomePage",data);
        //退出登陆
        MainActivity.getInstance().logout();
    }

    /**
     * The result comes back through handleModifyPassword as an event, not as a callback.
     */
    @ReactMethod
    public void modifyPwd(String oldPwd, String newPwd) {
        Sag.appLog(Constants.logInfo, "用户点击修改密码");
        Sag.appLog(Constants.logDebug, "尝试修改密码");
        Sag.asyncModifyPassword(oldPwd, newPwd);
    }

    /**
     * The code field must be an Integer, as in the login handlers. The raw JSON goes to
     * PwdResetPage whether the change worked or not.
     */
    @Override
    public void handleModifyPassword(String modifyPasswordJson) {
        JSONObject result = JSONObject.parseObject(modifyPasswordJson);
        int code = (int) result.get("code");
        String message = (String) result.get("message");
        if(code == Constants.CODE_SUCCESS) {
            Sag.appLog(Constants.logDebug, "修改密码成功");
        } else {
            Sag.appLog(Constants.logError, "修改密码失败，错误码为: " + code);
        }
        WritableMap data = Arguments.createMap();
        data.putString("name", "modifyPwd");
        data.putString("result", modifyPasswordJson);
        eventSender.sendEvent("PwdResetPage", data);
    }

    @ReactMethod
    public void diagnose() {
        // The diagnosis runs on the pool because startDiagnose makes engine calls, writes a zip
        // and uploads it.
        ThreadPoolUtil.execute(new Runnable(){

            @Override
            public void run() {
                startDiagnose();
            }

        });
    }

    @ReactMethod
    public void exitApp() {
        // Kills the process at once, so no activity or service lifecycle callbacks run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Runs three stages in order: diagnose, zip, upload. Each stage sends one MinePage event,
     * named diagnose, zip or upload, and a failure at diagnose or zip returns before the later
     * stages.
     */
    public void startDiagnose(){
        Sag.appLog(Constants.logDebug, "开始一键诊断");
        // Logs and the zip are written in the current activity's private files directory.
        String path = getCurrentActivity().getFilesDir().getAbsolutePath();
        boolean status = Sag.startDiagnose(path);
        WritableMap data = Arguments.createMap();
        // One map is reused. Each path fills it once and sends it once before returning.
        if(!status) {
            data.putString("name", "diagnose");
            data.putBoolean("result", false);
            eventSender.sendEvent("MinePage", data);
            Sag.appLog(Constants.logDebug, "诊断失败");
            return;
        }
        Sag.appLog(Constants.logDebug, "诊断完毕，开始压缩");
        // These three log files in the same directory are the zip's contents.
        String[] filePath = {  //文件路径集合
                path + "/diagnose.log",
                path + "/agent.log",
                path + "/app.log"
        };
        String zipFilePath = path + "/Diagnose.zip";
        try {
            // Any exception from zipping is reported as a zip event with result false, and nothing
            // is uploaded.
            ZipUtil.toZip(filePath, zipFilePath, true);
        } catch (Exception e) {
            Sag.appLog(Constants.logDebug, "压缩失败");
            data.putString("name", "zip");
            data.putBoolean("result", false);
            eventSender.sendEvent("MinePage", data);
            return;
        }
        //上传诊断压缩包
        String result = Sag.diagnoseUpload(zipFilePath);
        data.putString("name", "upload");
        data.putString("result", result);
        eventSender.sendEvent("MinePage", data);
    }
}
