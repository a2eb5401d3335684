package com.aliyun.sag;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

/**
 * Tells which network the app uses now, so the engine's own sockets can be bound to it rather than
 * to the VPN.
 */
public class NetWorkMonitorManager {
    private static NetWorkMonitorManager mInstance;

    public synchronized static NetWorkMonitorManager getInstance() {
        if (mInstance == null) {
            mInstance = new NetWorkMonitorManager();
        }
        return mInstance;
    }

    /**
     * The first connected network that is not a VPN, or null when there is none.
     */
    public Network getNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : cm.getAllNetworks()) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() != ConnectivityManager.TYPE_VPN) {
                return network;
            }
        }
        return null;
    }
}
