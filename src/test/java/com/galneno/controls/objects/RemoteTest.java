package com.galneno.controls.objects;

import static com.galneno.controls.objects.LoopbackServer.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** L1: HTTP through Remote, static and instance calls, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    /**
     * 3000 ASCII bytes (ten digits repeated 300 times), compared byte for byte after each download
     * and used as the expected total and progress in the JobEvents check.
     */
    private static final byte[] FILE = "0123456789".repeat(300).getBytes();

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * One-shot latches, fresh for each test instance: release lets the /slow handler answer, and
     * served tells the test the late answer has been written.
     */
    private final CountDownLatch release = new CountDownLatch(1), served = new CountDownLatch(1);
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        // Retries are set to zero for the test's duration; tearDown puts DEFAULT_MAX_RETRIES back.
        Remote.MAX_RETRIES = 0;
        server = new LoopbackServer((seen, exchange) -> {
            if (seen.path.equals("/file")) {
                LoopbackServer.send(exchange, 200, "application/octet-stream", FILE);
            } else if (seen.path.equals("/slow")) {
                // The handler waits at most 5 s, so if a test never releases it the late reply
                // still goes out and the server thread is not held.
                release.await(5, TimeUnit.SECONDS);
                LoopbackServer.send(exchange, "late");
                // Counted down only after the reply is written, so a test awaiting served knows
                // Remote has had the chance to receive it.
                served.countDown();
            } else LoopbackServer.send(exchange, "echo " + seen.method);
        });
    }

    @After
    public void tearDown() {
        server.close();
        Remote.MAX_RETRIES = Remote.DEFAULT_MAX_RETRIES;
        // ExtraGetParams is a shared static map; without clearing, the lang entry from the
        // instance test would prefix later GET queries.
        Remote.ExtraGetParams.clear();
        Remote.extraHeaders = null;
    }

    /**
     * Builds a map from alternating keys and values: pairs("a", "1", "b", "2") gives {a=1, b=2}.
     * pairs() gives an empty map, a repeated key keeps its later value, and an odd count throws
     * ArrayIndexOutOfBoundsException at the last key.
     */
    private static Map<String, String> pairs(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
        return map;
    }

    @Test
    public void staticCallsReachTheServer() throws Exception {
        // GET with token header; values holding &, =, + and # arrive intact (GET query and POST form)
        String tricky = "a&b=c+d #e";
        // The final true sends the request as GET; the token goes in the X-Access-Token header,
        // which the server sees form-encoded, with the space turned into +.
        assertEquals("echo GET", Remote.GetRemoteData(server.url("/get"), pairs("v", tricky), "tok en", null, true));
        assertEquals(tricky, server.last().params().get("v"));
        assertEquals("tok+en", server.last().headers.getFirst("X-Access-Token"));
        // The two-argument overload posts the pairs as a form body; params() decodes them, so the
        // value with &, =, + and # must round-trip unchanged.
        assertEquals("echo POST", Remote.GetRemoteData(server.url("/post"), pairs("v", tricky)));
        assertEquals("POST", server.last().method);
        assertEquals(tricky, server.last().params().get("v"));

        // no pairs given: the default pairs go out
        Remote.GetRemoteData(server.url("/defaults"));
        // Default pairs include os=android and os_version set to the SDK level Robolectric is
        // running.
        assertEquals("android", server.last().params().get("os"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), server.last().params().get("os_version"));

        // The JSON string goes out as the raw body with an application/json content type, and the
        // server answers POST.
        assertEquals("echo POST", Remote.GetRemoteData_PostJsonBody(server.url("/json"), "{\"a\":1}", null, null, null));
        assertEquals("{\"a\":1}", server.last().body);
        assertTrue(server.last().headers.getFirst("Content-Type").startsWith("application/json"));

        File upload = tmp.newFile("up.txt");
        Files.writeString(upload.toPath(), "upload-body");
        int[] progress = {0};
        // The upload is multipart: the body carries the file's name and its contents, and the
        // progress array is filled by the call, reading 100 once it completes.
        assertEquals("echo POST", Remote.UploadFile(server.url("/upload"), pairs("doc", "x", "name", "n"), "doc", upload, null, 5000, progress, () -> {}));
        assertTrue(server.last().body.contains("filename=\"up.txt\""));
        assertTrue(server.last().body.contains("upload-body"));
        assertEquals(100, progress[0]);

        File out = tmp.newFile();
        assertTrue(Remote.DownloadFile(server.url("/file"), out));
        assertArrayEquals(FILE, Files.readAllBytes(out.toPath()));

        // Slots hold the total from JobStarted, the last byte count from JobProgress, and 1 or -1
        // from JobEnded; a full download of FILE gives {3000, 3000, 1}.
        long[] seen = {0, 0, 0};
        File simple = tmp.newFile();
        assertTrue(Remote.DownloadFile_Simple(server.url("/file"), simple, new Remote.JobEvents() {
            public void JobStarted(String url, int id, long total) {seen[0] = total;}
            public void JobProgress(String url, long bytes, long total) {seen[1] = bytes;}
            public void JobEnded(String url, int id, boolean success) {seen[2] = success ? 1 : -1;}
        }));
        assertArrayEquals(new long[]{FILE.length, FILE.length, 1}, seen);
        assertArrayEquals(FILE, Files.readAllBytes(simple.toPath()));

        // The SOAPAction header is the namespace joined to the method name ("urn:t/" + "Get" =
        // "urn:t/Get"), and each pair becomes an ns1 element inside the method element; the reply
        // is trimmed before comparing.
        assertEquals("echo POST", Remote.GetRemoteDataSoap("127.0.0.1", "urn:t/", server.url("/soap"), "Get", pairs("id", "7")).trim());
        assertEquals("urn:t/Get", server.last().headers.getFirst("SOAPAction"));
        assertTrue(server.last().body.contains("<ns1:Get xmlns=\"" + server.url("/soap") + "\"><ns1:id>7</ns1:id></ns1:Get>"));
    }

    @Test
    public void instanceCallsHonourMethodSwitchesAndExtraGetParams() throws Exception {
        Remote.ExtraGetParams.put("lang", "el");
        // Extra headers are given as "Name:Value" strings; this one reaches the server as X-App =
        // montage.
        Remote.extraHeaders = new String[]{"X-App:montage"};

        // GET asked for goes out as GET, with extra GET params, value encoded, default pairs and extra headers
        assertEquals("echo GET", new Remote().SetUseHeadersForThisSession(true).GetServerResponse_Sync(server.url("/sync"), "GET", pairs("v", "a&b")));
        LoopbackServer.Seen sync = server.last();
        assertEquals("GET", sync.method);
        // ExtraGetParams come first in the query string, ahead of the caller's pairs and the
        // defaults.
        assertTrue(sync.query.startsWith("lang=el&"));
        assertEquals("a&b", sync.params().get("v"));
        assertEquals("android", sync.params().get("os"));
        assertEquals("montage", sync.headers.getFirst("X-App"));

        // async POST with the default pairs and extra headers switched off
        Object[] got = {null};
        // The result is the first element of the Object[] carried in msg.obj; the same callback
        // later receives the local path from DownloadFile_Async.
        Handler.Callback callback = msg -> {got[0] = ((Object[]) msg.obj)[0]; return true;};
        new Remote().SetUseDefaultNameValuePairsForThisSession(false).GetServerResponse_Async(server.url("/async"), pairs("v", "x y"), callback);
        idleUntil(() -> got[0] != null);
        assertEquals("echo POST", got[0]);
        assertEquals("x y", server.last().params().get("v"));
        // With the default pairs turned off, os is absent from the posted form.
        assertNull(server.last().params().get("os"));
        assertNull(server.last().headers.getFirst("X-App"));

        File local = new File(tmp.getRoot(), "sync.bin");
        // DownloadFile_Sync takes the local path first and the URL second, fetches with GET and
        // returns the local path on success.
        assertEquals(local.getPath(), new Remote().DownloadFile_Sync(local.getPath(), server.url("/file")));
        assertArrayEquals(FILE, Files.readAllBytes(local.toPath()));
        assertEquals("GET", server.last().method);

        File async = new File(tmp.getRoot(), "async.bin");
        got[0] = null;
        // The callback is attached with setCallback rather than passed to the download call, whose
        // third argument is null here.
        new Remote().setCallback(callback).DownloadFile_Async(async.getPath(), server.url("/file"), null);
        idleUntil(() -> got[0] != null);
        assertEquals(async.getPath(), got[0]);
        assertArrayEquals(FILE, Files.readAllBytes(async.toPath()));
    }

    @Test
    public void stopDownloadingDropsTheResult() throws Exception {
        Remote remote = new Remote();
        boolean[] delivered = {false};
        remote.GetServerResponse_Async(server.url("/slow"), pairs(), msg -> delivered[0] = true);
        // Polls up to 500 times at 10 ms (about 5 s) until the /slow request has reached the
        // server, so StopDownloading lands while the request is still waiting for its answer.
        for (int i = 0; i < 500 && server.seen.isEmpty(); i++) Thread.sleep(10);
        remote.StopDownloading();
        // The handler may answer only after the stop, so the reply arrives at a stopped Remote.
        release.countDown();
        assertTrue(served.await(5, TimeUnit.SECONDS));
        // Gives the Remote worker time to read the late reply and post anything before the main
        // looper is run.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(delivered[0]);
        // The late answer is dropped rather than stored in response_string.
        assertNull(remote.response_string);
        // A stopped instance returns STOPPED_TAG without a request: the server has still seen only
        // the one /slow call.
        assertEquals(Remote.STOPPED_TAG, remote.GetServerResponse_Sync(server.url("/again")));
        assertEquals(1, server.seen.size());
    }

    @Test
    public void unreachableServerGivesTheErrorPath() throws Exception {
        String dead = LoopbackServer.unreachableUrl("/x");
        File file = tmp.newFile();
        assertEquals(Remote.ERROR_TAG, Remote.GetRemoteData(dead));
        assertEquals(Remote.ERROR_TAG, Remote.GetRemoteData_PostJsonBody(dead, "{}", null, null, null));
        // A null pairs map and an empty temp file; the call still gives ERROR_TAG because the host
        // refuses the connection.
        assertEquals(Remote.ERROR_TAG, Remote.UploadFile(dead, null, "doc", file));
        assertEquals(Remote.ERROR_TAG, Remote.GetRemoteDataSoap("h", "n/", dead, "M", null));
        assertFalse(Remote.DownloadFile(dead, file));
        assertFalse(Remote.DownloadFile_Simple(dead, file));
        assertEquals(Remote.ERROR_TAG, new Remote().GetServerResponse_Sync(dead));
        assertEquals(Remote.ERROR_TAG, new Remote().DownloadFile_Sync(file.getPath(), dead));
        // tmp.newFile created the file beforehand, so its absence shows the failed downloads
        // removed it.
        assertFalse(file.exists());

        Object[] got = {null};
        new Remote().GetServerResponse_Async(dead, pairs(), msg -> {got[0] = ((Object[]) msg.obj)[0]; return true;});
        idleUntil(() -> got[0] != null);
        assertEquals(Remote.ERROR_TAG, got[0]);
    }
}
