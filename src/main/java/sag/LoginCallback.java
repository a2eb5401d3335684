package sag;

/**
 * Registered through Sag.registerLoginCallback. Receives the result as one string.
 */
public interface LoginCallback {
    void handleLogin(String p0);
}
