package sag;

/**
 * Registered through Sag.registerCallback. One object carries every handler; each receives its
 * result as one string.
 */
public interface Callback {
    void handleLoadVPNConfig(String p0);
    void handleLogin(String p0);
    void handleLoginWithEcode(String p0);
    void handleLogout(String p0);
    void handleModifyPassword(String p0);
    void handleNotification(String p0);
    void handleSendVerifyCodeBySMS(String p0);
    void handleStartVPN(String p0);
    void handleStopVPN(String p0);
    void handleValidAgain(String p0);
}
