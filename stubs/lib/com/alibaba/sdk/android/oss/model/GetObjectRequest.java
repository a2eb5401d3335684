/*
 * Only bucket, key and progress listener; the SDK adds setRange.
 */
package com.alibaba.sdk.android.oss.model;

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;

/** Stand-in for the OSS Android SDK: a download of one object. */
public class GetObjectRequest extends OSSRequest {
    private OSSProgressCallback<GetObjectRequest> progressListener;

    public GetObjectRequest(String bucketName, String objectKey) {
        super(bucketName, objectKey);
    }

    public OSSProgressCallback<GetObjectRequest> getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(OSSProgressCallback<GetObjectRequest> progressListener) {
        this.progressListener = progressListener;
    }
}
