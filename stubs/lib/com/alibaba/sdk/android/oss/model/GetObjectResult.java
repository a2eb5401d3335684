package com.alibaba.sdk.android.oss.model;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** Stand-in for the OSS Android SDK: a downloaded object's content. */
public class GetObjectResult {
    private final byte[] content;

    public GetObjectResult(byte[] content) {
        this.content = content;
    }

    public InputStream getObjectContent() {
        return new ByteArrayInputStream(content);
    }
}
