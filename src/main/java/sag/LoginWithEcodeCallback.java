package sag;

/**
 * Registered through Sag.registerLoginWithEcodeCallback. Receives the result as one string.
 */
public interface LoginWithEcodeCallback {
    void handleLoginWithEcode(String p0);
}
