package com.alibaba.sdk.android.oss.model;

/** Stand-in for the OSS Android SDK: an object's metadata. */
public class ObjectMetadata {
    private final long contentLength;

    public ObjectMetadata(long contentLength) {
        this.contentLength = contentLength;
    }

    public long getContentLength() {
        return contentLength;
    }
}
