/*
 * One-method callback taking a String; Sag.registerStopVPNCallback installs it.
 */
package sag;

public interface StopVPNCallback {
    void handleStopVPN(String p0);
}
