package com.galneno.controls.objects;

import android.os.Handler;
import android.os.HandlerThread;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Log;
import com.galneno.controls.statics.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 
 * This is a client through socket wrapper class
 * 
 */
public class SocketClient
{

	public static final String										TAG							= "SocketClient";

	//Error tags
	public static final String										ERROR_TIMEOUT				= "#SOCKET_TIMEOUT#", ERROR_TAG = "#SOCKET_ERROR#";

	
	//Default buffer size
	public static int												BUFFER_SIZE					= 2048;

	//Default transmittion ending string
	public static final String										DEFAULT_TRANSMITTION_END	= "#TRANSMITTION_END#";

	//Our socket handlers
	private Socket													socket						= null;

	private PrintWriter												out							= null;

	private BufferedReader											in							= null;

	//Socket parameters
	private String													HOST						= null;
	private int														PORT						= 5655;
	private int														TIMEOUT						= 7000;

	private boolean													ALLOW_TIMEOUT				= false;

	private String													transmittion_end			= DEFAULT_TRANSMITTION_END;

	public interface Events
	{
		public abstract void IncomingData(String data);
	}

	private Events													events;

	//The listener's own looper thread, so clearing it leaves the app's background tasks alone
	private Handler													handler_listen				= NewListenHandler();

	private static Handler NewListenHandler()
	{
		HandlerThread handler_thread = new HandlerThread(TAG);
		handler_thread.start();

		return new Handler(handler_thread.getLooper());
	}

	private Thread													thread_listen				= new Thread(new Runnable()
																								{
																									public void run()
																									{
																										Events listener = events;

																										if (listener != null && IsConnected())
																										{
																											handler_listen.removeCallbacksAndMessages(null);

																											String data = GetDataFromServer(false);

																											if (!Strings.isEmptyOrNull(data))
																												listener.IncomingData(data);

																											handler_listen.post(this);
																										}
																									}
																								});

	private Thread													thread_listen_buffered		= new Thread(new Runnable()
																								{
																									public void run()
																									{
																										Events listener = events;

																										if (listener != null && IsConnected())
																										{
																											handler_listen.removeCallbacksAndMessages(null);

																											String data = GetDataFromServer(true);

																											if (!Strings.isEmptyOrNull(data))
																												listener.IncomingData(data);

																											handler_listen.post(this);
																										}
																									}
																								});

	/**
	 * Parameter constructor
	 * 
	 * @param host
	 *            Host
	 * @param port
	 *            Port
	 */
	public SocketClient(String host, int port)
	{
		HOST = host;
		PORT = port;
	}

	/**
	 * Parameter constructor
	 * 
	 * @param host
	 *            Host
	 * @param port
	 *            Port
	 * @param timeout
	 *            Timeout
	 */
	public SocketClient(String host, int port, int timeout)
	{
		HOST = host;
		PORT = port;
		TIMEOUT = timeout;
	}

	/**
	 * Parameter constructor
	 * 
	 * @param host
	 *            Host
	 * @param port
	 *            Port
	 * @param timeout
	 *            Timeout
	 * @param timeout_is_not_error
	 *            If timeout allow
	 */
	public SocketClient(String host, int port, int timeout, boolean timeout_is_not_error)
	{
		HOST = host;
		PORT = port;
		TIMEOUT = timeout;
		ALLOW_TIMEOUT = timeout_is_not_error;
	}

	/**
	 * Parameter constructor
	 * 
	 * @param host
	 *            Host
	 * @param port
	 *            Port
	 * @param timeout
	 *            Timeout
	 * @param timeout_is_not_error
	 *            If timeout allow
	 * @param events
	 *            Listener
	 */
	public SocketClient(String host, int port, int timeout, boolean timeout_is_not_error, Events events)
	{
		HOST = host;
		PORT = port;
		TIMEOUT = timeout;
		ALLOW_TIMEOUT = timeout_is_not_error;
		this.events = events;
	}

	/**
	 * Parameter setter
	 * 
	 * @param events
	 *            Listener
	 */
	public void SetEvents(Events events)
	{
		this.events = events;
	}

	/**
	 * Parameter setter
	 * 
	 * @param transmittion_end
	 *            Transmittion ending string
	 */
	public void SetTransmittionEnd(String transmittion_end)
	{
		this.transmittion_end = transmittion_end;
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (thread_listen != null && thread_listen.isAlive())
				thread_listen.interrupt();
		}
		catch (Exception e)
		{}

		try
		{
			if (thread_listen_buffered != null && thread_listen_buffered.isAlive())
				thread_listen_buffered.interrupt();
		}
		catch (Exception e)
		{}

		super.finalize();
	}

	/**
	 * Status checker
	 * 
	 * @return Current connection status
	 */
	public boolean IsConnected()
	{
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	/**
	 * Connection to server
	 */
	public void Connect()
	{
		try
		{
			if (!IsConnected())
			{
				socket = new Socket(HOST, PORT);
				socket.setSoTimeout(TIMEOUT);

				out = new PrintWriter(socket.getOutputStream());
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

				//One listener loop, on the listener's looper thread: a second loop would read the same stream at once
				handler_listen.post(thread_listen);
			}
			else
			{
				Log.d(TAG, "SOCKET IS ALREADY CONNECTED. SOCKET REUSED");
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "SOCKET NOT CONNECTED");
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Disconnection from server
	 */
	public void Disconnect()
	{
		if (IsConnected())
		{
			try
			{
				in.close();
			}
			catch (Exception e)
			{}

			try
			{
				out.close();
			}
			catch (Exception e)
			{}

			try
			{
				socket.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * Data sender method
	 * 
	 * @param message
	 *            Message to be sent
	 * @return this - chaining
	 */
	public SocketClient SendDataToServer(String message)
	{
		if (message == null)
			return this;

		try
		{
			//Auto-reconnect
			Connect();

			out.write(message);
			out.flush();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
			Log.e(TAG, "CANNOT SEND DATA");
		}

		return this;
	}

	/**
	 * Synchronous incoming data receiver
	 * 
	 * @return Data as string
	 */
	public String GetDataFromServer()
	{
		return GetDataFromServer(false);
	}

	/**
	 * Synchronous incoming data receiver
	 * 
	 * @param buffered
	 *            If buffered
	 * @return Data as string
	 */
	public String GetDataFromServer(boolean buffered)
	{
		StringBuilder message = new StringBuilder();

		try
		{
			if (buffered)
			{
				char[] buffer = new char[BUFFER_SIZE];

				int bytes_in;

				while ((bytes_in = in.read(buffer)) != -1)
				{
					message.append(new String(buffer).substring(0, bytes_in));

					//Stop at the transmittion ending string
					if (message.indexOf(transmittion_end) != -1)
						break;
				}
			}
			else
			{
				String str;

				while ((str = in.readLine()) != null)
				{
					message.append("\n").append(str);

					//Stop at the transmittion ending string
					if (message.indexOf(transmittion_end) != -1)
						break;
				}
			}

			//End of stream before the ending string: the server hung up
			if (message.indexOf(transmittion_end) == -1)
				Disconnect();
		}
		catch (Exception e)
		{
			if (ALLOW_TIMEOUT && e instanceof SocketTimeoutException)
			{
				Log.d(TAG, "ALLOWED TIMEOUT OCCURRED");
			}
			else
			{
				//A failed read other than a timeout ends the connection
				if (!(e instanceof SocketTimeoutException))
					Disconnect();

				ErrorHandler.PrintError(e);

				Log.e(TAG, "CANNOT RECEIVE DATA");

				message = new StringBuilder(ERROR_TAG);
			}
		}

		if (events == null)
			Disconnect(); //Synchronously disconnect

		return message.toString();
	}
}
