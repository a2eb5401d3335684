package sag;

/**
 * Registered through Sag.registerNotificationCallback. Receives the result as one string.
 */
public interface NotificationCallback {
    void handleNotification(String p0);
}
