/*
 * Sends unsigned GET and HEAD requests over OkHttp. request builds the URL from the endpoint,
 * bucket and key. headObject runs that request synchronously, and asyncGetObject enqueues it and
 * reports through the callback on OkHttp's thread.
 */
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the OSS Android SDK: an OSS client that makes real HTTP GET and HEAD requests with OkHttp against its
 * endpoint. Objects are addressed as bucket.endpoint/key, or endpoint/bucket/key where the
 * endpoint's host is an IP address or localhost; the STS token goes in x-oss-security-token.
 */
public class OSSClient implements OSS {
    private final HttpUrl endpoint;
    private final OkHttpClient http = new OkHttpClient();
    private volatile OSSCredentialProvider credentialProvider;

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider) {
        this.endpoint = HttpUrl.get(endpoint.contains("://") ? endpoint : "https://" + endpoint);
        this.credentialProvider = credentialProvider;
    }

    @Override
    public void updateCredentialProvider(OSSCredentialProvider credentialProvider) {
        this.credentialProvider = credentialProvider;
    }

    private Request.Builder request(OSSRequest request) {
        String host = endpoint.host();
        boolean pathStyle = host.equals("localhost") || host.contains(":") || host.matches("[0-9.]+");
        HttpUrl.Builder url = endpoint.newBuilder();
        if (pathStyle) {
            url.addPathSegment(request.getBucketName());
        } else {
            url.host(request.getBucketName() + "." + host);
        }
        Request.Builder builder = new Request.Builder().url(url.addPathSegments(request.getObjectKey()).build());
        // Only the STS token header is added and nothing is signed, unlike the SDK, which signs
        // each request with the access key.
        if (credentialProvider instanceof OSSStsTokenCredentialProvider) {
            builder.header("x-oss-security-token", ((OSSStsTokenCredentialProvider) credentialProvider).getSecurityToken());
        }
        return builder;
    }

    @Override
    public HeadObjectResult headObject(HeadObjectRequest request) throws ClientException, ServiceException {
        try (Response response = http.newCall(request(request).head().build()).execute()) {
            if (!response.isSuccessful()) {
                throw new ServiceException(response.code(), response.message());
            }
            return new HeadObjectResult(new ObjectMetadata(Long.parseLong(response.header("Content-Length", "0"))));
        } catch (IOException e) {
            throw new ClientException(e);
        }
    }

    @Override
    public void asyncGetObject(GetObjectRequest request, OSSCompletedCallback<GetObjectRequest, GetObjectResult> callback) {
        http.newCall(request(request).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(request, new ClientException(e), null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        callback.onFailure(request, null, new ServiceException(r.code(), r.message()));
                        return;
                    }
                    long total = r.body().contentLength();
                    InputStream in = r.body().byteStream();
                    // The whole body is buffered before onSuccess, unlike the SDK, whose result
                    // streams the content.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        if (request.getProgressListener() != null) {
                            request.getProgressListener().onProgress(request, out.size(), total);
                        }
                    }
                    callback.onSuccess(request, new GetObjectResult(out.toByteArray()));
                } catch (IOException e) {
                    callback.onFailure(request, new ClientException(e), null);
                }
            }
        });
    }
}
