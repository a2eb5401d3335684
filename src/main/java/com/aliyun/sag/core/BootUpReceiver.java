/*
 * Relaunches MainActivity from a broadcast when AUTO_BOOT is enabled in the default preferences.
 * The intent's action is not checked, so any broadcast delivered here goes through the same
 * preference test.
 */
package com.aliyun.sag.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.aliyun.sag.MainActivity;
import com.aliyun.sag.constants.Constants;
import com.aliyun.sag.util.PreferencesUtil;

/**
 *  开机自启广播监听
 */
public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPreferences = PreferencesUtil.getDefaultSharedPreferences(context);
        // A missing key reads as false, so nothing starts until the setting has been saved once.
        boolean autoBoot = sharedPreferences.getBoolean(Constants.AUTO_BOOT, false);
        if (autoBoot) {
            Intent launchIntent = new Intent(context, MainActivity.class);
            // 必须是新的任务栈
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }
}
