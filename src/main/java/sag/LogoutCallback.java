package sag;

/**
 * Registered through Sag.registerLogoutCallback. Receives the result as one string.
 */
public interface LogoutCallback {
    void handleLogout(String p0);
}
