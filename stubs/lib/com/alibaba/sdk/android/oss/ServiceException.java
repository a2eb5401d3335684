package com.alibaba.sdk.android.oss;

/** Stand-in for the OSS Android SDK: the service answered with an HTTP error status. */
public class ServiceException extends Exception {
    private final int statusCode;

    public ServiceException(int statusCode, String message) {
        super(statusCode + " " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
