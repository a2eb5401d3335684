/*
 * Exercises the utility classes directly. It covers OssUtil's size and download calls against a
 * mock server, the DNS, tunnel and Wi-Fi checks of MobiInfoUtil and NetworkUtil, and ZipUtil's two
 * layouts. The OSS test depends on call order: the endpoint preference is saved before init, and
 * the second init's token must be the one sent.
 */
package com.aliyun.sag;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.aliyun.sag.constants.Constants;
import com.aliyun.sag.util.MobiInfoUtil;
import com.aliyun.sag.util.NetworkUtil;
import com.aliyun.sag.util.OssUtil;
import com.aliyun.sag.util.PreferencesUtil;
import com.aliyun.sag.util.ZipUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class UtilTest extends App {
    @Test
    public void ossUtilReadsObjectsFromTheSavedEndpoint() throws Exception {
        OssUtil oss = OssUtil.getInstance();
        // Before this test's init, the size call answers 6 * 1024 * 1024 = 6291456.
        assertEquals(6 * 1024 * 1024, oss.getContentSize("logs", "a.zip"));
        MockWebServer server = new MockWebServer();
        byte[] content = new byte[20000];
        content[19999] = 7;
        // Responses are served in order: the first size request gets Content-Length 20000, the
        // missing object gets 404, and the download gets 20000 bytes. The last byte is 7, so a
        // short read fails the array compare.
        server.enqueue(new MockResponse().setHeader("Content-Length", 20000));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody(new okio.Buffer().write(content)));
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        PreferencesUtil.getDefaultSharedPreferences(context).edit()
                .putString(Constants.OSS_ENDPOINT, server.url("/").toString()).commit();
        // The request carries newer-token, so the second init replaces the first one's
        // credentials. Requests go to the saved endpoint preference and not to the URL passed
        // here.
        oss.init(context, "id", "secret", "token", "https://unused.example");
        oss.init(context, "id", "secret", "newer-token", "https://unused.example");
        assertEquals(20000, oss.getContentSize("logs", "a.zip"));
        okhttp3.mockwebserver.RecordedRequest head = server.takeRequest();
        assertEquals("/logs/a.zip", head.getPath());
        assertEquals("newer-token", head.getHeader("x-oss-security-token"));
        // A 404 gives size 0 rather than an error.
        assertEquals(0, oss.getContentSize("logs", "missing.zip"));

        List<Long> progress = new java.util.concurrent.CopyOnWriteArrayList<>();
        CompletableFuture<byte[]> done = new CompletableFuture<>();
        // The download may finish on another thread, so the result comes through a
        // CompletableFuture with a 10-second wait, and progress goes into a CopyOnWriteArrayList.
        oss.downLoadFile("logs", "a.zip", (request, current, total) -> progress.add(current),
                new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                    @Override
                    public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                        try {
                            done.complete(result.getObjectContent().readAllBytes());
                        } catch (java.io.IOException e) {
                            done.completeExceptionally(e);
                        }
                    }

                    @Override
                    public void onFailure(GetObjectRequest request, ClientException client, ServiceException service) {
                        done.completeExceptionally(client != null ? client : service);
                    }
                });
        assertArrayEquals(content, done.get(10, TimeUnit.SECONDS));
        // The last progress report equals the full 20000 bytes.
        assertEquals(20000L, (long) progress.get(progress.size() - 1));
        server.shutdown();
    }

    @Test
    public void networkStateOfTheDevice() throws Exception {
        // The DNS list is the one App.launch set through Host.network.
        assertEquals(List.of("127.0.0.53"), MobiInfoUtil.getSystemDns(RuntimeEnvironment.getApplication()));
        // The expected value comes from the real /sys/class/net of the machine running the test:
        // it is true when tun0 or ppp0 exists there.
        boolean tunnel = new File("/sys/class/net/tun0").exists() || new File("/sys/class/net/ppp0").exists();
        assertEquals(tunnel, MobiInfoUtil.isVpnUsed());

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi reads false by default, true once the connection info has an address, and false
        // again after Wi-Fi is disabled.
        assertFalse(NetworkUtil.isWifiState(RuntimeEnvironment.getApplication()));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.10"));
        shadowOf(wifi).setConnectionInfo(info);
        assertTrue(NetworkUtil.isWifiState(RuntimeEnvironment.getApplication()));
        wifi.setWifiEnabled(false);
        assertFalse(NetworkUtil.isWifiState(RuntimeEnvironment.getApplication()));
    }

    /**
     * A TreeSet makes the compare ignore entry order.
     */
    private static Set<String> entries(File zip) throws Exception {
        Set<String> names = new TreeSet<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> names.add(entry.getName()));
        }
        return names;
    }

    @Test
    public void zipKeepsOrFlattensTheStructure() throws Exception {
        File dir = Files.createTempDirectory("zip").toFile();
        File logs = new File(dir, "logs");
        new File(logs, "x").mkdirs();
        new File(logs, "empty").mkdirs();
        Files.write(new File(logs, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(logs, "x/b.txt").toPath(), "b".getBytes());
        Files.write(new File(dir, "c.txt").toPath(), "c".getBytes());
        String[] sources = {logs.getPath(), new File(dir, "c.txt").getPath()};
        File zip = new File(dir, "out.zip");

        // With true, paths below each source are kept and an empty directory becomes an entry
        // ending in /, such as logs/empty/. With false, files are flattened to their bare names
        // and the empty directory leaves no entry.
        ZipUtil.toZip(sources, zip.getPath(), true);
        assertEquals(Set.of("logs/a.txt", "logs/x/b.txt", "logs/empty/", "c.txt"), entries(zip));
        ZipUtil.toZip(sources, zip.getPath(), false);
        assertEquals(Set.of("a.txt", "b.txt", "c.txt"), entries(zip));

        // Flattened, x/c.txt would clash with the top-level c.txt, and toZip throws a
        // RuntimeException on that duplicate name.
        Files.write(new File(logs, "x/c.txt").toPath(), "c".getBytes());
        assertThrows(RuntimeException.class, () -> ZipUtil.toZip(sources, zip.getPath(), false));
    }
}
