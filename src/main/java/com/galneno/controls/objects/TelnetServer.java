package com.galneno.controls.objects;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Listens on one TCP port and serves one client at a time: accept() only runs again after the
 * current client's read loop ends. Connections are keyed by the socket's toString() text.
 */
public class TelnetServer {

    public static final String TAG = "TELNET_SERVER";

    private int listen_port;
    private Events events;      // Events object
    private volatile boolean stopped;   // Set by Stop so a failed listen does not restart; Start clears it


    public TelnetServer(int listen_port)  {

        this.listen_port = listen_port;

        Initialize();

    }


    private static void Initialize() {



    }


    public interface Events {
        void ListeningStarted(int port);                 // When listening is started
        void ListeningError(String message, Exception e);   // When error listening on port
        void IncomingConnection(String id, String remote_ip);   // On incoming connection
        void IncomingData(String id, String remote_ip, String data);    // On incoming data
        void SendDataCompleted(String id, String remote_ip);    // On send data completed
        void SendDataError(String id, String message, Exception e);     // On send data error
    }


    public TelnetServer SetEvents(Events events) {

        // Set events object
        this.events = events;
        return this;

    }



    /**
     * Array slots are fixed: 0 Socket, 1 reader, 2 output stream. GetRemoteIp, ClearConnectionData
     * and Send cast by these indexes.
     */
    private final Map<String, Object[]> connection_data = new HashMap<>();        // Connection data [Socket, BufferedReader, DataOutputStream]

    private ServerSocket socket_server;
    // Get client IP address by id
    private String GetRemoteIp(String socket_id) {

        // Check connection
        Object[] data_array = connection_data.get(socket_id);
        // An unknown id or an empty socket slot gives "" rather than null, so callers can
        // concatenate the result directly.
        if (data_array == null) return "";
        if (data_array[0] == null) return "";

        // Return IP address
        return Strings.NullToEmpty(((Socket) data_array[0]).getRemoteSocketAddress().toString());
        
    }


    // Start listening for connections and incoming data
    public void Start() {    // Run only under threading


        // Check if started
        if (socket_server != null) {
            // Refuses a second listen on this instance; socket_server is null only before the
            // first listen or after the socket was closed.
            String error_message = "ERROR: Server is already listening in port " + listen_port + ".";
            Log.e(TAG, error_message);
            if (events != null) events.ListeningError(error_message, new Exception(error_message));
            return;
        }
        stopped = false;


        // Check listen port range (1-65535)
        if (listen_port <= 0 || listen_port > 65535) {
            String error_message = "ERROR: Invalid port number. Must be 1-65535.";
            Log.e(TAG, error_message);
            if (events != null) events.ListeningError(error_message, new Exception(error_message));
            return;
        }


        String error_message = null;

        try {


            // Try listen on port
            try {

                // Open server socket on all interfaces
                socket_server = new ServerSocket(listen_port, 50, InetAddress.getByName("0.0.0.0"));

                Log.d(TAG, "Listening started in port " + listen_port);

                // On listening started
                if (events != null) events.ListeningStarted(listen_port);


                // Loop until server socket exit thread or error occurs
                while (!Thread.currentThread().isInterrupted() && Strings.isEmptyOrNull(error_message)) {


                    // Try to get data or wait for new connection
                    try {


                        // Wait and get incoming connection socket
                        Socket socket = socket_server.accept();   // Wait connection from a client
                        // The text includes the remote address and both ports, so simultaneous
                        // connections get different ids, but an id can repeat once a port is
                        // reused.
                        String socket_id = socket.toString();


                        // Create data input stream (from socket)
                        BufferedReader input_stream_buffer = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                        // Create data output stream (from socket)
                        DataOutputStream output_stream = new DataOutputStream(socket.getOutputStream());

                        // Add connection to global array
                        ClearConnectionData(socket_id);
                        // Any earlier entry under the same id was closed and removed just above,
                        // so the map holds only the live streams.
                        connection_data.put(socket_id, new Object[] { socket, input_stream_buffer, output_stream });
                        Log.d(TAG, "Client connected from " + GetRemoteIp(socket_id));


                        // Incoming connection event
                        if (events != null) events.IncomingConnection(socket_id, GetRemoteIp(socket_id));


                        // Loop until client child thread exit or error occurs
                        while (!Thread.currentThread().isInterrupted()) {


                            // Try to get data from client
                            try {


                                // Wait for incoming data from client
                                String data = input_stream_buffer.readLine();

                                // End of stream, the client closed the connection
                                if (data == null) break;


                                // Incoming data event
                                if (events != null) events.IncomingData(socket_id, GetRemoteIp(socket_id), data);


                            // On client child thread listening error
                            } catch (Exception e) {
                                // A read failure ends only this client: error_message is
                                // cleared after the event, so the server goes on accepting
                                // rather than restarting.
                                error_message = "ERROR: Listening error on port " + listen_port + ". ";
                                Log.e(TAG, error_message + ErrorHandler.PrintError(e));
                                if (events != null) events.ListeningError(error_message, e);
                                error_message = null;
                                ClearConnectionData(socket_id);
                                break;
                            }


                        }


                        // Client disconnected
                        ClearConnectionData(socket_id);


                        // Call garbage collector
                        System.gc();


                    // On server main thread listening error
                    } catch (Exception e) {
                        // Accept failures leave the loop, close the server socket and restart
                        // from finally.
                        error_message = "ERROR: Listening error on port " + listen_port + ". ";
                        Log.e(TAG, error_message + ErrorHandler.PrintError(e));
                        if (events != null) events.ListeningError(error_message, e);    // Events
                        break;
                    }


                }


                // Stop listening socket
                if (socket_server != null){
                    // socket_server must be null again before the restart, or the
                    // already-listening check in Start would reject it.
                    try {
                        socket_server.close();      // Stop and close server socket
                    } catch (Exception ignored) { }
                    socket_server = null;
                }


            // On listening socket error
            } catch (Exception e) {
                error_message = "ERROR: Listening error on port " + listen_port + ". " + ErrorHandler.PrintError(e);
                Log.e(TAG, error_message);
                if (events != null) events.ListeningError("Failed to open port " + listen_port + " for listening.", e);    // Events
                // Clearing the message keeps finally from retrying, so a port that cannot be
                // opened does not recurse endlessly.
                error_message = null;       // No restart after this error
            }


        } finally {


            // Restart listening if there is an error and the server was not stopped
            if (!stopped && !Strings.isEmptyOrNull(error_message)) Start();     // Run sub listening again


        }


    }






    // Clear connection data
    private void ClearConnectionData(String socket_id) {

        // Closing the socket also closes its streams. Each close has its own catch, so one failure
        // still lets the others run and the entry be removed. An unknown id does nothing.
        try {

            Object[] data_array = connection_data.get(socket_id);
            if (data_array == null) return;

            try { if (data_array[0] != null) ((Socket) data_array[0]).close(); } catch (Exception ignored) { }
            try { if (data_array[1] != null) ((BufferedReader) data_array[1]).close(); } catch (Exception ignored) { }
            try { if (data_array[2] != null) ((DataOutputStream) data_array[2]).close(); } catch (Exception ignored) { }

            connection_data.remove(socket_id);

        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }

    }




    // Stop listening for connections
    public void Stop() {


        // Stop thread
        stopped = true;
        if (socket_server != null) {
            try {
                socket_server.close();      // Stop and close server socket
            } catch (Exception ignored) { }
            socket_server = null;
        }

        // Clear the connected clients array
        Map<String, Object[]> tmpMap = new HashMap<>();
        // Iterates over a copy because ClearConnectionData removes from connection_data; removing
        // from the live map while iterating it would throw ConcurrentModificationException.
        tmpMap.putAll(connection_data);
        Iterator it = tmpMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object[]> item = (Map.Entry<String, Object[]>) it.next(); // Gets a map item
            if (item.getKey() == null) continue;
            if (item.getValue() == null) continue;
            ClearConnectionData(item.getKey());
            it.remove();    // Remove item
        }

        // Clear maps
        tmpMap.clear();
        // Also drops entries skipped above for a null key or value.
        connection_data.clear();


    }



    // Send data to a connected client
    public boolean Send(String socket_id, String data) {


        // Returns true only when the write succeeded. An empty id or data returns false with no
        // event; the other failures also fire SendDataError.
        String error_message = null;


        if (Strings.isEmptyOrNull(socket_id)) return false;
        if (Strings.isEmptyOrNull(data)) return false;



        // Get output stream
        Object[] streams_array = connection_data.get(socket_id);
        if (streams_array == null || streams_array[0] == null) {
            error_message = "ERROR: Active socket not found. Cannot send data.";
            Log.e(TAG, error_message);
            if (events != null) events.SendDataError(socket_id, error_message, new Exception(error_message));
            // error_message is set at this point, so this returns false.
            return Strings.isEmptyOrNull(error_message);
        }


        // Check output stream
        if (streams_array[2] == null) {
            error_message = "ERROR: Active output stream not found. Cannot send data to " + GetRemoteIp(socket_id) + ".";
            Log.e(TAG, error_message);
            if (events != null) events.SendDataError(socket_id, error_message, new Exception(error_message));
            return Strings.isEmptyOrNull(error_message);
        }


        // Try to send data
        try {


            DataOutputStream output_stream = (DataOutputStream) streams_array[2];   // Get output stream

            // Sent as a text line, as TelnetClient sends and reads: "\r\n" is added when missing.
            output_stream.write((data + (data.endsWith("\r\n") ? "" : "\r\n")).getBytes());   // Send data


            // Event
            if (events != null) events.SendDataCompleted(socket_id, GetRemoteIp(socket_id));


        } catch (Exception e) {
            error_message = "ERROR: Cannot send data to " + GetRemoteIp(socket_id) + ". ";
            Log.e(TAG, error_message + ErrorHandler.PrintError(e));
            if (events != null) events.SendDataError(socket_id, error_message, e);
        }


        // Return result
        return Strings.isEmptyOrNull(error_message);


    }


}
