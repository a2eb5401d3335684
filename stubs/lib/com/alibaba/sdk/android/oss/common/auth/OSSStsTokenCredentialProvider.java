package com.alibaba.sdk.android.oss.common.auth;

/** Stand-in for the OSS Android SDK: STS credentials (access key pair and security token). */
public class OSSStsTokenCredentialProvider implements OSSCredentialProvider {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;

    public OSSStsTokenCredentialProvider(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
