/*
 * Keeps one line-based TCP connection to a fixed address and port and reports its life cycle
 * through Events. Connect runs run_connect, which checks the address and port, opens the socket
 * and its two streams, calls ConnectedToServer and starts run_listen; run_listen reads lines and
 * posts each non-empty one to IncomingData on the UI thread. Send writes one CRLF-terminated line.
 * The socket and stream fields are shared state: run_connect sets them, ClearConnectionData closes
 * and nulls them, and the listen loop and Send test them, so Send only works after a successful
 * Connect.
 */
package com.galneno.controls.objects;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.statics.Threads;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;

public class TelnetClient
{

	public static final String	TAG		= "TELNET_CLIENT";

	/**
	 * Set only by the constructor; a bad value shows up only as a ConnectionError once Connect
	 * runs.
	 */
	private String				remote_address;
	private int					port;

	private Socket				socket;
	private DataOutputStream	output_stream;
	private BufferedReader		input_stream_buffer;

	/**
	 * Loops until the stream ends, the fields are cleared or a read throws; a Disconnect from
	 * another thread closes the socket under a blocked readLine, which then throws, so that path
	 * raises ListeningError as well.
	 */
	private final transient Runnable	run_listen	= new Runnable()
														{
															public void run()
															{
																try
																{
																	//Keeping the connection
																	while (socket != null && input_stream_buffer != null)
																	{
																		// Blocks until a full line arrives; the returned
																		// text has its line terminator removed.
																		String data = input_stream_buffer.readLine();

																		//End of stream, the server hung up
																		if (data == null)
																		{
																			// Unlike the error paths, this goes through
																			// Disconnect and so also raises
																			// DisconnectedFromServer.
																			Disconnect();
																			break;
																		}

																		//Callback if any data incomming and there is a listener
																		if (!Strings.isEmptyOrNull(data))
																		{
																			Log.d(TAG, "Incoming data " + (data.length()) + " bytes");

																			//Deliver on the UI thread
																			if (events != null)
																			{
																				Threads.RunOnUI(new Runnable()
																				{
																					@Override
																					public void run()
																					{
																						try
																						{
																							// Exceptions from the listener are swallowed so they
																							// do not escape this posted Runnable.
																							events.IncomingData(remote_address, port,
																									data);
																						}
																						catch (Exception e)
																						{}
																					}
																				});
																			}
																		}
																	}
																}
																catch (Exception e)
																{
																	String error_message = "ERROR: Error listening from "
																			+ remote_address
																			+ ":"
																			+ port
																			+ ". ";

																	Log.e(TAG, error_message
																			+ ErrorHandler.PrintError(e));

																	if (events != null)
																		events.ListeningError(error_message, new Exception(error_message));

																	// Clears state without raising
																	// DisconnectedFromServer; the listener only receives
																	// ListeningError.
																	ClearConnectionData();
																}
															}
														};

	/**
	 * Each failure raises ConnectionError and clears the fields, so a later Connect starts from
	 * null state.
	 */
	private final transient Runnable	run_connect	= new Runnable()
													{
														public void run()
														{
															try
															{
																if (Strings.isEmptyOrNull(remote_address))
																{
																	String error_message = "ERROR: Remote address is not set.";

																	Log.e(TAG, error_message);

																	if (events != null)
																		events.ConnectionError(error_message, new Exception(error_message));

																	ClearConnectionData();
																}
																else if (port <= 0 || port > 65535)
																{
																	// A port of 0 or 70000 lands here; 1 and 65535 pass.
																	String error_message = "ERROR: Invalid port number. Must be 1-65535.";

																	Log.e(TAG, error_message);

																	if (events != null)
																		events.ConnectionError(error_message, new Exception(error_message));

																	ClearConnectionData();

																}
																else
																{
																	//Open connection
																	socket = new Socket(remote_address, port);

																	output_stream = new DataOutputStream(socket.getOutputStream());
																	input_stream_buffer = new BufferedReader(new InputStreamReader(
																			socket.getInputStream()));

																	// Raised on the connecting thread before listening
																	// starts, unlike IncomingData, which is posted to
																	// the UI thread.
																	if (events != null)
																		events.ConnectedToServer(remote_address, port);

																	//Start listening
																	Threads.RunOnBackground(run_listen);
																}
															}
															catch (Exception e)
															{
																String error_message = "ERROR: Cannot connect to "
																		+ remote_address
																		+ ":"
																		+ port
																		+ ". ";

																Log.e(TAG, error_message + ErrorHandler.PrintError(e));

																if (events != null)
																	events.ConnectionError(error_message, new Exception(error_message));

																// An unknown host, a refused connection or a stream
																// setup failure reaches here; the listener gets only
																// the address and port, and the exception text goes
																// to the log.
																ClearConnectionData();
															}
														}
													};

	public interface Events
	{
		public void IncomingData(String remote_address, int port, String data);

		public void ConnectionError(String error_message, Exception exception);

		public void ListeningError(String error_message, Exception exception);

		public void ConnectedToServer(String remote_address, int port);

		public void DisconnectedFromServer(String remote_address, int port);

		public void SendDataError(String error_message, Exception exception);

		public void SendDataCompleted(String remote_address, int port);
	}

	private Events	events;

	/**
	 * Only stores the target; no connection is opened until Connect.
	 */
	public TelnetClient(final String remote_address, final int port)
	{
		this.remote_address = remote_address;
		this.port = port;
	}

	/**
	 * Returns this so that setting the listener can be chained after construction.
	 */
	public TelnetClient SetEvents(Events events)
	{
		this.events = events;

		return this;
	}

	//============================================================================================================================
	// Connect
	//============================================================================================================================
	public void Connect()
	{
		// Off the main thread run_connect runs inline, so the caller blocks until the socket opens
		// or fails and the connect callbacks fire on that thread.
		Threads.PrepareLooper();

		//If called from the UI thread, connect in the background
		if (Threads.isMainThread())
			Threads.RunOnBackground(run_connect);
		else
			run_connect.run();
	}

	//============================================================================================================================
	// Disconnect
	//============================================================================================================================
	public void Disconnect()
	{
		// State is cleared before the callback, so the listener already sees no connection.
		ClearConnectionData();

		if (events != null)
			events.DisconnectedFromServer(remote_address, port);
	}

	//============================================================================================================================
	// ClearConnectionData
	//============================================================================================================================
	private void ClearConnectionData()
	{
		//The socket first: closing the reader waits for a blocked readLine until the socket is closed
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{}
		}

		if (input_stream_buffer != null)
		{
			try
			{
				input_stream_buffer.close();
			}
			catch (Exception e)
			{}
		}

		if (output_stream != null)
		{
			try
			{
				output_stream.close();
			}
			catch (Exception e)
			{}
		}

		// Nulling the fields ends the listen loop's condition and makes Send report no active
		// connection until the next Connect.
		input_stream_buffer = null;
		output_stream = null;
		socket = null;
	}

	//============================================================================================================================
	// Send Data
	//============================================================================================================================
	public boolean Send(final String data)
	{
		final String	LF = "\r\n";

		// Null or empty data returns false without any callback.
		if (Strings.isEmptyOrNull(data))
			return false;

		// Stays null only on the success path; the return value is derived from it.
		String		error_message = null;

		try
		{
			if (socket == null)
			{
				error_message = "ERROR: No active connection found.";

				Log.e(TAG, error_message);

				if (events != null)
					events.SendDataError(error_message, new Exception(error_message));
			}
			else if (output_stream == null)
			{
				error_message = "ERROR: No output stream found.";

				Log.e(TAG, error_message);

				if (events != null)
					events.SendDataError(error_message, new Exception(error_message));
			}
			else
			{
				// A missing CRLF is appended, so "ls" is sent as "ls\r\n", while text already
				// ending in CRLF goes out unchanged; getBytes uses the platform default charset.
				output_stream.write((data + (data.endsWith(LF) ? "" : LF)).getBytes());

				if (events != null)
					events.SendDataCompleted(remote_address, port);
			}
		}
		catch (Exception e)
		{
			error_message = "ERROR: Cannot sent data to " + remote_address + ". ";

			Log.e(TAG, error_message + ErrorHandler.PrintError(e));

			if (events != null)
				events.SendDataError(error_message, e);
		}

		// True only when the write completed; a missing socket, a missing stream or a write
		// exception returns false after SendDataError.
		return Strings.isEmptyOrNull(error_message);
	}
}
