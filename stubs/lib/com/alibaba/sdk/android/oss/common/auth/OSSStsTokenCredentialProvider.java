package com.alibaba.sdk.android.oss.common.auth;

/** Stand-in for the OSS Android SDK: STS credentials; the requests carry the security token. */
public class OSSStsTokenCredentialProvider implements OSSCredentialProvider {
    private final String securityToken;

    public OSSStsTokenCredentialProvider(String accessKeyId, String accessKeySecret, String securityToken) {
        this.securityToken = securityToken;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
