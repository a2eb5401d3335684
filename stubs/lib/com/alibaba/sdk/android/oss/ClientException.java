package com.alibaba.sdk.android.oss;

/** Stand-in for the OSS Android SDK: the request did not reach the service or its answer could not be read. */
public class ClientException extends Exception {
    public ClientException(Throwable cause) {
        super(cause);
    }
}
