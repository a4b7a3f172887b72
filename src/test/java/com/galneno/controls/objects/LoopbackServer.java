/*
 * Runs a JDK HttpServer bound to the loopback address on a port the system picks, with one context
 * that takes every path. Each request body is read in full into a Seen, which is added to the
 * thread-safe seen list before the Reply is called. A Reply that throws is turned into a 500
 * answer carrying the exception text, and the exchange is closed in every case. Requests run on a
 * cached thread pool, so a Reply that blocks does not hold up other requests. close stops the
 * server and interrupts the pool's threads.
 */
package com.galneno.controls.objects;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** HTTP server on 127.0.0.1 for the library's HTTP tests: records each request and answers through reply. */
public final class LoopbackServer implements AutoCloseable {
    /**
     * query keeps its raw, still encoded form; body is the request body read as UTF-8 text.
     */
    public static final class Seen {
        public String method, path, query, body;
        public Headers headers;
        /** query and form body decoded into name -> value */
        public Map<String, String> params() {
            Map<String, String> map = new HashMap<>();
            // Pairs without '=' map to "", and the split limit of 2 keeps any '=' inside the
            // value: "a=1&b" gives a to 1 and b to "". A name found in both parts takes the body's
            // value, since the body is read second.
            for (String raw : new String[]{query, body})
                if (raw != null && !raw.isEmpty()) for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            return map;
        }
    }

    /**
     * May throw; the handler answers 500 when it does.
     */
    public interface Reply { void reply(Seen seen, HttpExchange exchange) throws Exception; }

    /**
     * Copy-on-write so tests can read the list while handler threads add to it.
     */
    public final List<Seen> seen = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public LoopbackServer(Reply reply) throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                Seen s = new Seen();
                s.method = exchange.getRequestMethod();
                s.path = exchange.getRequestURI().getPath();
                s.query = exchange.getRequestURI().getRawQuery();
                s.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                s.headers = exchange.getRequestHeaders();
                // Added before the Reply runs, so a Reply that counts earlier requests for a path
                // finds its own request already listed.
                seen.add(s);
                reply.reply(s, exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(pool);
        server.start();
    }

    /**
     * The port comes from the bound address, because the server was created with port 0.
     */
    public String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /**
     * With no request recorded yet the index is -1 and get throws.
     */
    public Seen last() { return seen.get(seen.size() - 1); }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A body of length 0 makes the JDK server send the answer chunked; any other length is
        // sent as a fixed length.
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    public static void send(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** URL on a port that was just opened and closed, so nothing listens there. */
    public static String unreachableUrl(String path) throws IOException {
        int port;
        // The socket closes at the end of the try block, so nothing is left listening on the port
        // it got.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { port = socket.getLocalPort(); }
        return "http://127.0.0.1:" + port + path;
    }

    /** Runs the paused main looper until done holds, for at most 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms give about 10 s; the sleep lets background threads post work
        // between drains. The method returns without failing when time runs out, so callers assert
        // the result themselves.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Override public void close() {
        // stop(0) does not wait for open exchanges, and shutdownNow interrupts pool threads,
        // including any blocked inside a Reply.
        server.stop(0);
        pool.shutdownNow();
    }
}
