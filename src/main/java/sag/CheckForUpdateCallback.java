package sag;

/**
 * Implemented on the Go side and held in Java through Sag.proxyCheckForUpdateCallback. Receives
 * the result as one string.
 */
public interface CheckForUpdateCallback {
    void handleCheckForUpdate(String p0);
}
