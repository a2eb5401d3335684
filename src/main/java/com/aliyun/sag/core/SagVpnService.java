/*
 * Runs the device tunnel as an Android VpnService. A start command carrying a JSON "config" extra
 * builds the interface, hands its descriptor to Sag.startVPN and reports the outcome by broadcast.
 * A stop command, a null restart intent, destruction and revocation all end in disconnect. The
 * descriptor is held in the static pfd, so service instances share its state, and disconnect
 * checks that state. Network details from the config are copied into GlobalVariable.
 */
package com.aliyun.sag.core;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.sag.MainActivity;
import com.aliyun.sag.constants.Constants;
import com.aliyun.sag.util.GlobalVariable;

import sag.Sag;

public class SagVpnService extends VpnService {

    private static ParcelFileDescriptor pfd;

    public static final String BROADCAST_VPN_SUCCESS = "com.vpn.success";
    public static final String BROADCAST_VPN_FAIL = "com.vpn.fail";
    public static final String BROADCAST_STOP_SUCCESS = "com.vpn.stop";
    public static final String ACTION_CONNECT = "com.aliyun.sag.vpn.START";
    public static final String ACTION_DISCONNECT = "com.aliyun.sag.vpn.STOP";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Sag.appLog(Constants.logDebug, " User vpn onStartCommand in  MainActivity ");
        // A null intent comes from a system restart after START_STICKY. It is treated as a stop,
        // so the tunnel is torn down rather than rebuilt without a config.
        if (intent == null || ACTION_DISCONNECT.equals(intent.getAction())) {
            Sag.appLog(Constants.logDebug, " vpnStop disconnect in  MainActivity ");
            disconnect();
            return START_NOT_STICKY;
        } else {
            Sag.appLog(Constants.logDebug, " User try  loadVpn in  MainActivity ");
            /*VPN job*/
            connect(intent.getStringExtra("config"));
            return START_STICKY;
        }
    }

    /**
     * Reached from a stop request, a sticky restart without an intent, onDestroy and onRevoke, so
     * it can run more than once. Once pfd is null, later runs only stop the service and broadcast
     * again.
     */
    private void disconnect() {
        //disconnect
        Sag.appLog(Constants.logDebug, " Sag stopVPN  in  MainActivity ");
        if (pfd != null) {
            // If stopVPN or close throws, pfd stays set and stopSelf and the stop broadcast are
            // skipped. The next disconnect call then retries the whole sequence.
            try {
                Sag.stopVPN();
                pfd.close();
                pfd = null;
                stopForeground(true);
                stopSelf();
                sendBroadcast(new Intent(BROADCAST_STOP_SUCCESS));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            stopForeground(true);
            stopSelf();
            sendBroadcast(new Intent(BROADCAST_STOP_SUCCESS));

        }
    }

    private void connect(String config) {
        // Expects an "extra" object holding tunnelIp and routeEntries as "address/prefix" strings.
        // A missing extra, a missing routeEntries or a missing prefix part throws here, while
        // dnsAddress may be absent.
        JSONObject jsonObject = JSONObject.parseObject(config);
        Sag.appLog(Constants.logDebug, " User loadVpn success  in  MainActivity ");
        JSONObject extraJson = JSONObject.parseObject(jsonObject.get("extra").toString());
        String tunnelIp = String.valueOf(extraJson.get("tunnelIp"));
        String bandwidth = String.valueOf(extraJson.get("bandwidth"));
        String[] tunnelAddress = tunnelIp.split("/");
        JSONArray routeEntries = extraJson.getJSONArray("routeEntries");
        JSONArray dnsAddress = extraJson.getJSONArray("dnsAddress");
        Builder builder = new Builder();
        builder.setSession("SAG-VPN");
        /* 设置 MTU 1200 */
        builder.setMtu(1200);
        /* 添加tunnle ip */
        builder.addAddress(tunnelAddress[0], Integer.parseInt(tunnelAddress[1]));
        /* 添加路由 */
        GlobalVariable.dnsAddress = "";
        GlobalVariable.IPAddress = tunnelIp;
        GlobalVariable.bandwidth = bandwidth;

        for (int i = 0; i < routeEntries.size(); i++) {
            String route = routeEntries.get(i).toString();
            String[] routeAdd = route.split("/");
            builder.addRoute(routeAdd[0], Integer.parseInt((routeAdd[1])));
        }
        /* add dns address */
        if (dnsAddress != null) {
            for (int i = 0; i < dnsAddress.size(); i++) {
                String dns = dnsAddress.get(i).toString();
                builder.addDnsServer(dns);
                if (GlobalVariable.dnsAddress.equals("")) {
                    GlobalVariable.dnsAddress = dns;
                } else {
                    GlobalVariable.dnsAddress = GlobalVariable.dnsAddress + ", " + dns;
                }

            }
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setConfigureIntent(PendingIntent.getActivity(this, 0, intent, 0));
        pfd = builder.establish();


        // detachFd hands ownership of the raw descriptor to the native side, while pfd keeps the
        // object so disconnect can still test it for null. startVPN returns a JSON string whose
        // "code" field is cast to int, so a missing field throws here.
        int code = (int) JSONObject.parseObject(Sag.startVPN(pfd.detachFd())).get("code");
        // The code is computed first, so the runnable posted to the main thread only chooses
        // between the success broadcast and the failure broadcast.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (code == Constants.CODE_SUCCESS) {
                    Sag.appLog(Constants.logDebug, " User startVpn success in MainActivity ");
                    sendBroadcast(new Intent(BROADCAST_VPN_SUCCESS));
                } else {
                    Sag.appLog(Constants.logError, " User startVpn failed in MainActivity ");
                    sendBroadcast(new Intent(BROADCAST_VPN_FAIL));
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Sag.appLog(Constants.logDebug, " VPN service onDestroy ");
        disconnect();

    }

    @Override
    public void onRevoke() {
        Sag.appLog(Constants.logDebug, " VPN service onRevoke ");
        // VPN 权限被撤销
        disconnect();
    }
}
