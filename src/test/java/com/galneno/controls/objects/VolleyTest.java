/*
 * Checks Remote.GetRemoteData_Volley against a loopback echo server, with Volley switched on in
 * setUp and off in tearDown. Each call runs on a single worker thread while the test thread runs
 * the main looper until the worker's future is done. The test covers POST, GET, an unreachable URL
 * and the switched-off flag, and the request count shows the switched-off call never reaches the
 * server.
 */
package com.galneno.controls.objects;

import static com.galneno.controls.objects.LoopbackServer.idleUntil;
import static org.junit.Assert.assertEquals;

import com.galneno.controls.statics.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** L3: GetRemoteData_Volley, called off the main thread as its comments ask, with USE_VOLLEY and Initialize_VOLLEY. */
@RunWith(RobolectricTestRunner.class)
public class VolleyTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer((seen, exchange) -> LoopbackServer.send(exchange, "echo " + seen.method));
        Application.USE_VOLLEY = true;
        // Initialize_VOLLEY runs after USE_VOLLEY is set, once per test.
        Remote.Initialize_VOLLEY();
    }

    @After
    public void tearDown() {
        server.close();
        worker.shutdownNow();
        Application.USE_VOLLEY = false;
    }

    // Volley delivers on the main looper, which the test runs while the worker waits
    private String offMain(Callable<String> call) throws Exception {
        Future<String> future = worker.submit(call);
        idleUntil(future::isDone);
        // The future is already done here; the 1 s limit only keeps a stuck call from hanging the
        // test.
        return future.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void volleyRequestsReachTheServer() throws Exception {
        Map<String, String> pairs = new HashMap<>();
        pairs.put("v", "a&b c");
        assertEquals("echo POST", offMain(() -> Remote.GetRemoteData_Volley(server.url("/post"), pairs)));
        assertEquals("a&b c", server.last().params().get("v"));
        // The extra true sends the pairs as a GET query, and they still decode to "a&b c".
        assertEquals("echo GET", offMain(() -> Remote.GetRemoteData_Volley(server.url("/get"), pairs, true)));
        assertEquals("a&b c", server.last().params().get("v"));

        String dead = LoopbackServer.unreachableUrl("/x");
        assertEquals(Remote.ERROR_TAG, offMain(() -> Remote.GetRemoteData_Volley(dead)));
        Application.USE_VOLLEY = false;
        // With USE_VOLLEY false the call returns ERROR_TAG without a request: the server has seen
        // only /post and /get.
        assertEquals(Remote.ERROR_TAG, offMain(() -> Remote.GetRemoteData_Volley(server.url("/off"))));
        assertEquals(2, server.seen.size());
    }
}
