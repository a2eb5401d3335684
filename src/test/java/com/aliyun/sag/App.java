package com.aliyun.sag;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.sag.constants.Constants;
import com.aliyun.sag.util.GlobalVariable;
import com.facebook.react.bridge.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import host.Host;
import host.ShadowSag;
import host.ShadowReactActivityDelegate;

/**
 * Launches the app as the start does (engine stand-in behind it) with the process-wide state of an
 * earlier test cleared, and keeps what the JavaScript side would receive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class App {
    protected ActivityController<MainActivity> activity;
    protected RNBridge bridge;
    protected final List<Object[]> results = new CopyOnWriteArrayList<>();
    protected final Callback callback = results::add;

    @Before
    public void launch() throws Exception {
        GlobalVariable.IS_LOGIN = GlobalVariable.IS_BROKEN = GlobalVariable.IS_AGW_INVALID = false;
        GlobalVariable.IS_STOP_VPN_AND_LOGOUT = false;
        GlobalVariable.CONNECT_STATUS = MainActivity.currentState = Constants.ConnectionStatus.UNCONNECTED;
        GlobalVariable.USERNAME = GlobalVariable.PASSWORD = GlobalVariable.SAG_ID = null;
        GlobalVariable.ECODE = GlobalVariable.REGION = null;
        GlobalVariable.IPAddress = GlobalVariable.dnsAddress = GlobalVariable.bandwidth = "";
        MainActivity.vpnConfig = null;
        Host.reset();
        Host.network(List.of("127.0.0.53"));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        Host.settle();
        bridge = (RNBridge) ShadowReactActivityDelegate.modules.get("RNBridge");
    }

    @After
    public void close() {
        Host.revoke();
        Host.settle();
        activity.destroy();
    }

    /** The engine calls that handler of its registered callbacks, from its own thread. */
    protected void engine(String handler, String json) {
        ShadowSag.push(handler, json);
        Host.settle();
    }

    /** The code of the JSON answer that callback number index received. */
    protected Object answer(int index) {
        return JSONObject.parseObject((String) results.get(index)[0]).get("code");
    }

    /** The code of the JSON answer that the last callback received. */
    protected Object lastCode() {
        return answer(results.size() - 1);
    }

    /** The events of that name sent to that page, as their maps' text. */
    protected List<String> events(String page, String name) {
        return Host.events.stream().filter(e -> e.page().equals(page) && name.equals(e.map().getString("name")))
                .map(e -> e.map().toString()).collect(Collectors.toList());
    }

    /** The HomePage uiStatus values sent so far. */
    protected List<Integer> uiStatus() {
        return Host.events.stream().filter(e -> "uiStatus".equals(e.map().getString("name")))
                .map(e -> e.map().getInt("status")).collect(Collectors.toList());
    }

    protected void signIn() {
        bridge.login("alice", "alice-pass", "sag-7f3a21", true, callback);
        Host.settle();
    }

    protected void connect() {
        signIn();
        bridge.clickConnectButton();
        Host.settle();
    }

    protected String log(String name) throws Exception {
        return new String(Files.readAllBytes(new File(activity.get().getFilesDir(), name).toPath()));
    }
}
