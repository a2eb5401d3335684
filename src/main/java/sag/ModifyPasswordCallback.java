package sag;

/**
 * Registered through Sag.registerModifyPasswordCallback. Receives the result as one string.
 */
public interface ModifyPasswordCallback {
    void handleModifyPassword(String p0);
}
