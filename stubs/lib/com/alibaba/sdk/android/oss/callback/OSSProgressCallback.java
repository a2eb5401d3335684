package com.alibaba.sdk.android.oss.callback;

/** Stand-in for the OSS Android SDK: bytes transferred so far and the total (-1 when the service did not say). */
public interface OSSProgressCallback<T> {
    void onProgress(T request, long currentSize, long totalSize);
}
