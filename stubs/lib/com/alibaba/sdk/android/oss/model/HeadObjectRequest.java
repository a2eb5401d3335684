package com.alibaba.sdk.android.oss.model;

/** Stand-in for the OSS Android SDK: a metadata request for one object. */
public class HeadObjectRequest extends OSSRequest {
    public HeadObjectRequest(String bucketName, String objectKey) {
        super(bucketName, objectKey);
    }
}
