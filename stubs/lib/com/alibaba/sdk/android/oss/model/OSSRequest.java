package com.alibaba.sdk.android.oss.model;

/** Stand-in for the OSS Android SDK: the object that a request is for. */
public abstract class OSSRequest {
    private final String bucketName;
    private final String objectKey;

    OSSRequest(String bucketName, String objectKey) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }
}
