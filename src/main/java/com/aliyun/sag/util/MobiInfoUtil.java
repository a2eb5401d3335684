/*
 * Device and network queries: whether a tunnel interface is active, fixed version values, and the
 * DNS servers of a connected network.
 */
package com.aliyun.sag.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class MobiInfoUtil {

    public static boolean isVpnUsed() {
        Enumeration<NetworkInterface> niList;
        boolean res = false;
        try {
            niList = NetworkInterface.getNetworkInterfaces();
            if (niList != null) {
                for (NetworkInterface intf : Collections.list(niList)) {
                    // Interfaces that are down or have no addresses are skipped, so only an active
                    // tun0 or ppp0 sets the result. If an exception is thrown, the result found so
                    // far is returned.
                    if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) {
                        continue;
                    }
                    if ("tun0".equals(intf.getName()) || "ppp0".equals(intf.getName())) {
                        res = true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Fixed values returned as written, not read from the installed package.
     */
    public static int getVersionCode() {
        return 11;
    }

    public static String getVersionName() {
        return "2.5.2";
    }

    public static List<String> getSystemDns(Context context) {
        List<String> dnsServers = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        // Only the first connected network in getAllNetworks order is used, and the loop breaks
        // after it. The list is empty when no network is connected.
        for (Network network : networks) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if (networkInfo.isConnected()) {
                LinkProperties linkProperties = cm.getLinkProperties(network);
                for (InetAddress address : linkProperties.getDnsServers()) {
                    // getHostName may do a reverse lookup, so an entry can be a name instead of
                    // the numeric address, and the call can block.
                    dnsServers.add(address.getHostName());
                }
                break;
            }
        }
        return dnsServers;
    }

}
