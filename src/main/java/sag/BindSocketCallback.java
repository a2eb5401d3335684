package sag;

/**
 * Registered through Sag.registerBindSocketCallback. p0 is the socket descriptor that the engine
 * wants bound; the returned string is empty on success and names the error otherwise.
 */
public interface BindSocketCallback {
    String handleBindSocket(long p0);
}
