/*
 * Checks that Log's wrappers write to logcat (read through ShadowLog) and, when given a file,
 * append each message as a line of the form prefix-colon-message. It also checks that ErrorHandler
 * formats an exception into fixed labelled lines and that PostError sends its fields to ERROR_URL.
 * PostError is tested end to end against a JDK HttpServer on the loopback address, which queues
 * each request's query and body so the test thread can wait for them. ERROR_URL is a shared static
 * field, so it is reset in the finally block and other tests see no URL.
 */
package com.galneno.controls.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** L14 Log (logcat and log file) and ErrorHandler (error text, PostError to ERROR_URL). */
@RunWith(RobolectricTestRunner.class)
public class LogErrorTest {

    @Test
    public void logToLogcatAndFileAndErrorText() throws Exception {
        File file = File.createTempFile("app", ".log");
        // Log.e returns the message it logged, which lets it be used inline.
        assertEquals("first", Log.e("T1", "first", file));
        Log.w("T1", "second", file);
        String written = LocalFiles.ReadFileContents(file);
        // The position check shows the second call appended after the first rather than
        // overwriting the file.
        assertTrue(written.contains(": first") && written.indexOf(": second") > written.indexOf(": first"));
        assertTrue(ShadowLog.getLogsForTag("T1").stream().anyMatch(l -> l.msg.equals("second")));
        assertNull(Log.e("T1", (String) null));                           // nothing to log

        String text = ErrorHandler.ErrorString(new IllegalStateException("bad", new RuntimeException("root")));
        // The expected layout is Class, Cause (the cause's toString), Message, and toString,
        // joined by single newlines with no trailing newline.
        assertEquals("Class: java.lang.IllegalStateException\nCause: java.lang.RuntimeException: root\n"
                + "Message: bad\ntoString: java.lang.IllegalStateException: bad", text);
        assertTrue(ErrorHandler.PrintError(new IllegalStateException("bad")).contains("##### ERROR HANDLER - START #####"));
    }

    @Test
    public void postErrorSendsTheErrorToErrorUrl() throws Exception {
        LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/error", exchange -> {
            String q = exchange.getRequestURI().getRawQuery();
            // The query and the body are joined with "&", so one decode-and-contains check works
            // whether the fields arrive in the URL or in the POST body.
            bodies.add((q == null ? "" : q) + "&" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The declared length of 2 matches the two bytes of "ok" written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // With no URL the error is neither printed nor sent
            ErrorHandler.ERROR_URL = "";
            ErrorHandler.PostError(new IllegalStateException("not sent"), true);
            // With an empty URL, the only thing expected under ErrorHandler.TAG is the notice; the
            // exception text must not appear in the log at all.
            assertTrue(ShadowLog.getLogsForTag(ErrorHandler.TAG).stream().anyMatch(l -> l.msg.equals("No ERROR_URL is set.")));
            assertTrue(ShadowLog.getLogsForTag(ErrorHandler.TAG).stream().noneMatch(l -> l.msg.contains("not sent")));

            ErrorHandler.ERROR_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/error";
            ErrorHandler.PostError(new IllegalStateException("disk full"), true, "<data/>");
            String raw = bodies.poll(10, TimeUnit.SECONDS);
            assertNotNull(raw);
            String body = URLDecoder.decode(raw, "UTF-8");
            assertTrue(body, body.contains("error_message=java.lang.IllegalStateException: disk full"));
            // The file data is HTML-escaped before it is sent: after URL decoding, "<data/>"
            // appears as "&lt;data/&gt;".
            assertTrue(body, body.contains("file_data=&lt;data/&gt;"));
            assertTrue(body, body.contains("device=") && body.contains("stack=") && body.contains("error_sub="));
        } finally {
            ErrorHandler.ERROR_URL = "";
            server.stop(0);
        }
    }
}
