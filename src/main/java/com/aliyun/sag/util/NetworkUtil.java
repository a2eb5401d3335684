/*
 * Reports whether Wi-Fi is enabled and holds a nonzero IP address. A null WifiInfo counts as
 * address 0, so it reports false.
 */
package com.aliyun.sag.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {
    public static boolean isWifiState(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
        // wifi可以正常连接且有ip地址说明可以正常连接
        if (wifiManager.isWifiEnabled() && ipAddress != 0) {
            return true;
        } else {
            return false;
        }
    }
}
