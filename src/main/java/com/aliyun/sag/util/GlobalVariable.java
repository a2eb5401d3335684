/*
 * Process-wide mutable state in public static fields, starting logged out, UNCONNECTED, with null
 * credentials and empty network strings. SagVpnService.connect overwrites dnsAddress, IPAddress
 * and bandwidth each time it builds a tunnel.
 */
package com.aliyun.sag.util;

import com.aliyun.sag.constants.Constants;

public class GlobalVariable {

    public static boolean IS_LOGIN = false;
    public static boolean IS_STOP_VPN_AND_LOGOUT = false;
    public static boolean IS_BROKEN = false;
    public static Constants.ConnectionStatus CONNECT_STATUS = Constants.ConnectionStatus.UNCONNECTED;
    public static String REGION=null;
    public static String USERNAME=null;
    public static String PASSWORD=null;
    public static String ECODE=null;
    public static boolean IS_AGW_INVALID = false;
    public static String SAG_ID=null;
    public static String dnsAddress="";
    public static String IPAddress="";
    public static String bandwidth="";
}
