/*
 * Three client calls; asyncGetObject returns void, unlike the SDK's OSSAsyncTask.
 */
package com.alibaba.sdk.android.oss;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;

/** Stand-in for the OSS Android SDK: the client calls that OssUtil makes. */
public interface OSS {
    void asyncGetObject(GetObjectRequest request, OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback);

    HeadObjectResult headObject(HeadObjectRequest request) throws ClientException, ServiceException;

    void updateCredentialProvider(OSSCredentialProvider credentialProvider);
}
