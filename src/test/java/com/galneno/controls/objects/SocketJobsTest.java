/*
 * Drives TelnetServer, TelnetClient and SocketClient over loopback sockets, with plain
 * ServerSocket and Socket peers on the other end. Each Events interface is implemented by a
 * dynamic proxy that records every call as {method name, args} in one blocking queue; await pumps
 * the main looper and polls that queue until the named event appears, discarding the others it
 * passes. The tests check the arguments events carry, the bytes that cross the wire, and that
 * listening, listener loops and restarts stop when the connection or server does.
 */
package com.galneno.controls.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galneno.controls.statics.Threads;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** L5 TelnetServer, L6 TelnetClient, L7 SocketClient over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SocketJobsTest {

    /**
     * The marker a peer sends to end one SocketClient message.
     */
    private static final String END = SocketClient.DEFAULT_TRANSMITTION_END;

    /**
     * Shared by every proxy made in a test, so events from different objects arrive mixed; tests
     * clear it between phases to drop leftovers.
     */
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();   // {event name, args}

    /**
     * Every interface method records its name and arguments and returns null, which Java proxies
     * accept only for void or reference return types.
     */
    private <T> T events(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> { calls.add(new Object[]{method.getName(), args}); return null; }));
    }

    /** Args of the next call of the named event within the wait (other events skipped), or null. */
    private Object[] await(String name, long ms) throws InterruptedException {
        // Each round idles the main looper, for events posted there, then waits at most 50 ms on
        // the queue, so a 5000 ms wait is about 100 rounds; calls with another name are consumed
        // and lost.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Object[] call = calls.poll(50, TimeUnit.MILLISECONDS);
            if (call != null && call[0].equals(name)) return (Object[]) call[1];
        }
        return null;
    }

    private static ServerSocket listener() throws Exception {
        // Port 0 takes any free port, with a backlog of 50, bound to the loopback address only.
        ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // accept throws SocketTimeoutException after 5 s instead of hanging the test.
        listener.setSoTimeout(5000);
        return listener;
    }

    private static BufferedReader reader(Socket socket) throws Exception {
        // Reads on the peer also give up after 5 s, so a missing line fails the test rather than
        // blocking it.
        socket.setSoTimeout(5000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    @Test
    public void telnetServerReceivesSendsAndStaysStopped() throws Exception {
        int port;
        // Opens and closes a socket on port 0 only to learn a free port number, since TelnetServer
        // is built from a port number.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        TelnetServer server = new TelnetServer(port).SetEvents(events(TelnetServer.Events.class));
        new Thread(server::Start).start();      // Start blocks while listening
        assertNotNull(await("ListeningStarted", 5000));
        // a client that resets its connection ends only itself: the server goes on listening, no restart
        Socket reset = new Socket("127.0.0.1", port);
        assertNotNull(await("IncomingConnection", 5000));
        // Linger on with a zero timeout makes close send a reset instead of an orderly close, so
        // the server's read on that connection ends in an error.
        reset.setSoLinger(true, 0);
        reset.close();
        // The reset arrives as ListeningError, and the next check shows no new ListeningStarted
        // within a second.
        assertNotNull(await("ListeningError", 5000));
        assertNull(await("ListeningStarted", 1000));
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(5000);
            client.getOutputStream().write("hello\r\n".getBytes());
            Object[] incoming = await("IncomingData", 5000);
            // IncomingData's first argument identifies the connection and is what Send takes; the
            // third is the text without its line ending.
            assertEquals("hello", incoming[2]);
            assertTrue(server.Send((String) incoming[0], "hi"));
            BufferedReader from_server = reader(client);
            assertEquals("hi", from_server.readLine());     // a plain line, as a telnet client reads
            server.Stop();
            // After Stop the server closed this connection, so read reports end of stream with -1.
            assertEquals(-1, from_server.read());
        }
        assertNull(await("ListeningStarted", 1500));     // no restart after Stop
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            // Reaching fail means something still accepted on the port after Stop.
            fail("stopped server accepts connections");
        } catch (ConnectException expected) { }
    }

    @Test
    public void telnetClientReceivesSendsAndDisconnects() throws Exception {
        try (ServerSocket listener = listener()) {
            TelnetClient client = new TelnetClient("127.0.0.1", listener.getLocalPort()).SetEvents(events(TelnetClient.Events.class));
            client.Connect();
            Socket peer = listener.accept();
            BufferedReader from_client = reader(peer);
            assertNotNull(await("ConnectedToServer", 5000));
            peer.getOutputStream().write("hello\r\n".getBytes());
            assertEquals("hello", await("IncomingData", 5000)[2]);
            assertTrue(client.Send("ping"));
            assertEquals("ping", from_client.readLine());     // a plain line, no length prefix
            Thread disconnect = new Thread(client::Disconnect);    // must not wait on the blocked read
            disconnect.start();
            disconnect.join(5000);
            // Disconnect must return within 5 s even though the client's reader is blocked waiting
            // for data.
            assertFalse(disconnect.isAlive());
            assertNotNull(await("DisconnectedFromServer", 5000));
            // null means end of stream: the client closed its side of the connection.
            assertNull(from_client.readLine());
            peer.close();
        }
    }

    @Test
    public void telnetClientReportsServerHangUp() throws Exception {
        try (ServerSocket listener = listener()) {
            new TelnetClient("127.0.0.1", listener.getLocalPort()).SetEvents(events(TelnetClient.Events.class)).Connect();
            // The peer accepts and closes at once, and the client must notice the hang-up by
            // itself.
            listener.accept().close();
            assertNotNull(await("DisconnectedFromServer", 5000));
        }
    }

    @Test
    public void socketClientReadsUntilEndMarkerAndReconnects() throws Exception {
        try (ServerSocket listener = listener()) {
            SocketClient client = new SocketClient("127.0.0.1", listener.getLocalPort(), 5000);
            // No Connect before this call: the send connects on demand, and the listener's backlog
            // holds the connection until accept.
            client.SendDataToServer("ask\n");
            Socket peer = listener.accept();
            assertEquals("ask", reader(peer).readLine());
            peer.getOutputStream().write(("a\nb\n" + END + "\n").getBytes());
            // The peer stays open: the read ends at the marker, not at the 5 s timeout
            assertEquals("\na\nb\n" + END, client.GetDataFromServer());
            assertFalse(client.IsConnected());      // with no listener the read disconnects
            // Sending again reconnects, which the listener accepts as a second connection.
            client.SendDataToServer("again\n");
            try (Socket peer2 = listener.accept()) {
                assertEquals("again", reader(peer2).readLine());
            }
            client.Disconnect();
            peer.close();
        }
    }

    @Test
    public void socketClientTimeout() throws Exception {
        try (ServerSocket listener = listener()) {
            // 300 ms is the read timeout, and the extra true lets a timed-out read hand back what
            // arrived instead of failing.
            SocketClient allowed = new SocketClient("127.0.0.1", listener.getLocalPort(), 300, true);
            allowed.Connect();
            try (Socket peer = listener.accept()) {
                peer.getOutputStream().write("part\n".getBytes());
                // No END is ever sent, so after 300 ms the partial text comes back as "\npart".
                assertEquals("\npart", allowed.GetDataFromServer());
            }
            SocketClient strict = new SocketClient("127.0.0.1", listener.getLocalPort(), 300);
            strict.Connect();
            try (Socket ignored = listener.accept()) {
                // Without that flag, a timed-out read with no data gives ERROR_TAG.
                assertEquals(SocketClient.ERROR_TAG, strict.GetDataFromServer());
            }
        }
    }

    @Test
    public void socketClientListenerGetsWholeMessagesAndListensAgainAfterReconnecting() throws Exception {
        try (ServerSocket listener = listener()) {
            // Given Events, the client runs a listener that reports each complete message, up to
            // and including END, as IncomingData's first argument.
            SocketClient client = new SocketClient("127.0.0.1", listener.getLocalPort(), 300, true,
                    events(SocketClient.Events.class));
            client.Connect();
            try (Socket peer = listener.accept()) {
                // Two messages in one write still arrive as two separate IncomingData events,
                // split at each END.
                peer.getOutputStream().write(("m1\n" + END + "\nm2\n" + END + "\n").getBytes());
                assertEquals("\nm1\n" + END, await("IncomingData", 5000)[0]);
                assertEquals("\nm2\n" + END, await("IncomingData", 5000)[0]);
                client.Disconnect();
            }
            Thread.sleep(500);      // the listener ends with the connection
            // Drops events left over from the first connection so the next await sees only the new
            // one.
            calls.clear();
            client.Connect();
            try (Socket peer = listener.accept()) {
                peer.getOutputStream().write(("m3\n" + END + "\n").getBytes());
                assertEquals("\nm3\n" + END, await("IncomingData", 5000)[0]);
                client.Disconnect();
            }
        }
    }

    @Test
    public void socketClientListenerLeavesAppBackgroundTasksAndEndsWithTheConnection() throws Exception {
        try (ServerSocket listener = listener()) {
            CountDownLatch app_task = new CountDownLatch(1);
            // An app task on the shared background handler, due in 300 ms; the listener must
            // neither block it nor remove it.
            Threads.handler_background.postDelayed(app_task::countDown, 300);
            SocketClient client = new SocketClient("127.0.0.1", listener.getLocalPort(), 200, true,
                    events(SocketClient.Events.class));
            client.Connect();
            try (Socket peer = listener.accept()) {
                peer.getOutputStream().write("x\n".getBytes());    // one chunk, read whole by the listener
                assertTrue(((String) await("IncomingData", 5000)[0]).contains("x"));
                // Moves the main looper's clock a second ahead so delayed posts due by then can
                // run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));    // the app task is due
                assertTrue(app_task.await(5, TimeUnit.SECONDS));
            }   // the server hangs up
            SocketClient other = new SocketClient("127.0.0.1", listener.getLocalPort(), 200, true,
                    events(SocketClient.Events.class));
            other.Connect();
            try (Socket ignored = listener.accept()) {
                other.Disconnect();
                Thread.sleep(500);
                // The first client noticed the server's hang-up and reports itself disconnected.
                assertFalse(client.IsConnected());
                calls.clear();
                Thread.sleep(300);
                // No events at all in 300 ms after clearing shows that neither listener loop is
                // still running.
                assertTrue(calls.isEmpty());    // the listener loops ended with both connections
            }
        }
    }
}
