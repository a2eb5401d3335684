/*
 * One-method callback taking a String; Sag.registerAsyncValidAgain installs it.
 */
package sag;

public interface ValidAgainCallback {
    void handleValidAgain(String p0);
}
