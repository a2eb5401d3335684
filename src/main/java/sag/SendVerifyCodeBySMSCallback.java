/*
 * One-method callback taking a String; Sag.registerAsyncSendVerifyCodeBySMS installs it.
 */
package sag;

public interface SendVerifyCodeBySMSCallback {
    void handleSendVerifyCodeBySMS(String p0);
}
