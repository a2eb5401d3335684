package sag;

/**
 * Registered through Sag.registerLoadVPNConfigCallback. Receives the result as one string.
 */
public interface LoadVPNConfigCallback {
    void handleLoadVPNConfig(String p0);
}
