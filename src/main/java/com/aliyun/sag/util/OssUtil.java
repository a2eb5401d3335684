/*
 * Holds a single OSS client used to download objects and read their size. getInstance returns the
 * one shared instance. init must run before downLoadFile, which uses the client without a null
 * check, while getContentSize falls back to a fixed size when no client exists. Credentials are
 * STS tokens that later init calls replace in place.
 */
package com.aliyun.sag.util;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.aliyun.sag.MainApplication;
import com.aliyun.sag.constants.Constants;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timer;

public class OssUtil {
    private static OssUtil mInstance;
    private static final Timer timer = new HashedWheelTimer();
    private volatile OSS oss = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static OssUtil getInstance() {
        if (mInstance == null) {
            mInstance = new OssUtil();
        }
        return mInstance;
    }

    /**
     * The endpoint saved under OSS_ENDPOINT takes precedence over ep, which serves only as the
     * default. The endpoint is used only when the client is first built; later calls keep it and
     * just swap in new credentials.
     */
    public synchronized void init(Context context, String accessKeyId, String accessKeySecret, String securityToken, String ep) {
        // 优先使用已保存的endpoint
        String endpoint = PreferencesUtil.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext())
                .getString(Constants.OSS_ENDPOINT, ep);

        if (oss == null) {
            OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
            // 实例化OSSClient
            oss = new OSSClient(context, endpoint, credentialProvider);
        } else {
            OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
            oss.updateCredentialProvider(credentialProvider);
        }
    }

    public void downLoadFile(String bucketName, String objectName,
                             OSSProgressCallback<GetObjectRequest> progressCallback,
                             OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        GetObjectRequest get = new GetObjectRequest(bucketName, objectName);
        get.setProgressListener(progressCallback);
        // Asynchronous: results and errors reach callback and progress reaches progressCallback,
        // instead of being returned.
        oss.asyncGetObject(get, callback);
    }

    /**
     * Blocks on a HEAD request. It returns 6291456 (6 × 1024 × 1024) when no client exists yet,
     * and 0 when the request fails.
     */
    public long getContentSize(String bucketName, String objectName) {
        // 创建指定OSSHeadObjectRequest对象。
        HeadObjectRequest head = new HeadObjectRequest(bucketName, objectName);
        if (oss == null) {
            return 1024 * 1024 * 6;
        } else {
            try {
                // 发起HeadObject请求并返回结果到HeadObjectResult。
                HeadObjectResult result = oss.headObject(head);
                // 获取文件长度。
                ObjectMetadata metadata = result.getMetadata();
                long contentLength = metadata.getContentLength();
                return contentLength;
            } catch (ClientException e) {
                e.printStackTrace();
            } catch (ServiceException e) {
                e.printStackTrace();
            }
            return 0;
        }

    }
}
