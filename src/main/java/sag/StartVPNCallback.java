/*
 * One-method callback taking a String; Sag.registerStartVPNCallback installs it.
 */
package sag;

public interface StartVPNCallback {
    void handleStartVPN(String p0);
}
