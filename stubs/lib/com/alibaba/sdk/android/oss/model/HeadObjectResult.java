package com.alibaba.sdk.android.oss.model;

/** Stand-in for the OSS Android SDK: what a HEAD request told of the object. */
public class HeadObjectResult {
    private final ObjectMetadata metadata;

    public HeadObjectResult(ObjectMetadata metadata) {
        this.metadata = metadata;
    }

    public ObjectMetadata getMetadata() {
        return metadata;
    }
}
