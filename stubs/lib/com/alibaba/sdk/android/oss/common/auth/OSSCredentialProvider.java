package com.alibaba.sdk.android.oss.common.auth;

/** Stand-in for the OSS Android SDK: what signs the client's requests in. */
public interface OSSCredentialProvider {
}
