/*
 * Covers RNBridge's tool calls and the boot receiver. diagnose writes diagnose.log, zips it with
 * agent.log and app.log into Diagnose.zip, and reports an upload. checkUpdate fetches a version
 * file over HTTPS and reports whether it is newer. The other calls launch intents or query the
 * system, and the boot receiver starts MainActivity once autoBoot is on. Failures are forced by
 * placing directories where files are expected, by queuing an error response, or by shutting the
 * server down.
 */
package com.aliyun.sag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Process;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.sag.core.BootUpReceiver;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import host.Host;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class ToolsTest extends App {
    @Test
    public void diagnoseZipsTheLogsAndUploadsThem() throws Exception {
        signIn();
        bridge.diagnose();
        Host.settle();
        // The upload answer is the last event. Its result JSON carries code 200 and a size equal
        // to the length of the zip on disk.
        ReadableMap upload = Host.events.get(Host.events.size() - 1).map();
        assertEquals("upload", upload.getString("name"));
        JSONObject result = JSONObject.parseObject(upload.getString("result"));
        assertEquals(200, result.get("code"));
        File zip = new File(activity.get().getFilesDir(), "Diagnose.zip");
        assertEquals((long) zip.length(), ((Number) result.get("size")).longValue());
        List<String> entries = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            file.stream().forEach(entry -> entries.add(entry.getName()));
        }
        // The list keeps the zip's own entry order, so this also checks that diagnose.log comes
        // first.
        assertEquals(List.of("diagnose.log", "agent.log", "app.log"), entries);
        assertTrue(log("diagnose.log").contains("signed in: alice"));
    }

    @Test
    public void diagnoseReportsTheStageThatFailed() {
        File dir = activity.get().getFilesDir();
        // A directory named diagnose.log blocks the log file in the first run. The second run
        // removes it and blocks Diagnose.zip instead, and together the runs yield exactly one zip
        // and one diagnose event on MinePage, each with result=false.
        new File(dir, "diagnose.log").mkdir();
        bridge.diagnose();
        Host.settle();
        new File(dir, "diagnose.log").delete();
        new File(dir, "Diagnose.zip").mkdir();
        bridge.diagnose();
        Host.settle();
        assertEquals(List.of("{result=false, name=zip}"), events("MinePage", "zip"));
        assertEquals(List.of("{result=false, name=diagnose}"), events("MinePage", "diagnose"));
    }

    /**
     * Builds the JSON body the version check reads. The two download URLs come through to the page
     * as zhHansUrl and enUrl.
     */
    private static MockResponse version(String version, int minTarget) {
        return new MockResponse().setBody("{\"version\":\"" + version + "\",\"descrptions\":\"fixes\",\"os\":\"android\","
                + "\"minTarget\":" + minTarget + ",\"url\":\"https://zh.example/sag.apk\",\"global_url\":\"https://en.example/sag.apk\"}");
    }

    @Test
    public void checkUpdateComparesTheServedVersion() throws Exception {
        // A localhost certificate that the client is set to trust lets checkUpdate reach the mock
        // server over HTTPS.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        MockWebServer server = new MockWebServer();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.enqueue(version("2.6.0", 21));
        server.enqueue(version("2.5.10", 21));
        server.enqueue(version("2.5.2.0", 21));
        server.enqueue(version("2.4.99", 21));
        server.enqueue(version("3.0", 99));
        server.enqueue(new MockResponse().setResponseCode(500));
        server.start();
        // The interceptor rewrites the host and port of each request to the mock server but keeps
        // the path, so the path asserted below is the one checkUpdate builds.
        bridge.client = bridge.client.newBuilder()
                .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager())
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().host("localhost").port(server.getPort()).build()).build()))
                .build();
        for (int i = 0; i < 6; i++) {
            bridge.checkUpdate();
            Host.settle();
        }
        assertEquals("/android_apk/android.json", server.takeRequest().getPath());
        // After shutdown, a seventh check cannot connect yet still sends a checkUpdate event,
        // which makes seven in all, and its event lacks haveNewVersion=true.
        server.shutdown();
        bridge.checkUpdate();
        Host.settle();
        List<String> shown = events("LoginPage", "checkUpdate");
        assertEquals(7, shown.size());
        assertTrue(shown.get(0).contains("zhHansUrl=https://zh.example/sag.apk"));
        assertTrue(shown.get(0).contains("enUrl=https://en.example/sag.apk"));
        for (int i = 0; i < shown.size(); i++) {
            assertEquals(i < 2, shown.get(i).contains("haveNewVersion=true"));
        }
    }

    @Test
    public void systemCalls() {
        bridge.gotoUpdate();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity.get()).getNextStartedActivity().getAction());
        bridge.backHome();
        assertTrue(shadowOf(activity.get()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // One explicit call sends en-US. After the change to a French locale, the activity sends
        // fr-FR by itself with no further call.
        bridge.getSystemLanguage();
        Locale.setDefault(Locale.FRANCE);
        Configuration configuration = new Configuration(activity.get().getResources().getConfiguration());
        configuration.setLocale(Locale.FRANCE);
        activity.configurationChange(configuration);
        assertEquals(List.of("{name=systemLanguage, languageCode=en-US}", "{name=systemLanguage, languageCode=fr-FR}"),
                events("LoginPage", "systemLanguage"));
        assertEquals("15", bridge.getSystemVersion());

        bridge.exitApp();
        // exitApp kills the app's own process, which ShadowProcess records.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void bootStartsTheAppOnlyWhenAsked() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Called directly before autoBoot is set, the receiver starts nothing. After
        // autoBoot(true), a real boot broadcast, delivered by idling the main looper, starts
        // MainActivity.
        new BootUpReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        bridge.autoBoot(true);
        RuntimeEnvironment.getApplication().sendBroadcast(boot);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masking isolates the NEW_TASK bit, which a start from a non-activity context needs;
        // other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
