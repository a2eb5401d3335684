/*
 * Opens SharedPreferences in multi-process mode. The default file is named after the package plus
 * "_preferences", the same name Android's default preferences use.
 */
package com.aliyun.sag.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtil {
    public static SharedPreferences getSharedPreferencesMulti(String key, Context context) {
        return context.getSharedPreferences(key, Context.MODE_MULTI_PROCESS);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() +
                "_preferences", Context.MODE_MULTI_PROCESS);
    }
}
