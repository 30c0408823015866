/*
 * Keeps a TCP link to one host alive: run() connects, reads the stream byte by byte, cuts it into
 * messages that each end with a closing brace, and hands each one, decoded as UTF-8, to the
 * TcpConnectionHandler. When the link drops, run() waits and reconnects. It moves to the next port
 * in the list only when the connect itself failed. write() sends on the current stream, and
 * disconnect() sets the interrupted flag and closes the socket, which ends the blocked read and
 * the loop.
 */
package ch.lordaro.mtel.voice.service;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class TcpClient {
	private String TAG = "TCP_CLIENT";
	private String host;
	private int[] ports;
	/**
	 * Index into ports of the port to try next; it is kept across connection attempts.
	 */
	private int lastPort;
	private TcpConnectionHandler connectionHandler;
	private InputStream in;
	private OutputStream out;
	private Socket socket;
	private int retry;
	private boolean startingOrStarted;
	private boolean connected;
	/**
	 * Volatile because disconnect() sets it from another thread while run() loops.
	 */
	private volatile boolean interrupted;
	private int soTimeout;
	private int connectionTimeout;
	
	public static final int RECONNECT_DELAY_MS = 3000;
	public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 60 * 1000;
	public static final int DEFAULT_SO_TIMEOUT_MS = 60 * 1000;

	/**
	 * ports needs at least one entry. A negative soTimeout becomes 60 s, while 0 is kept and, by
	 * Socket rules, makes reads wait forever. A connect timeout of 0 or less becomes 60 s.
	 */
	public TcpClient(String host, int[] ports, int connectionTimeout, int soTimeout, TcpConnectionHandler connectionHandler) {
		super();
		this.host = host;
		this.ports = ports;
		if (soTimeout < 0)
			soTimeout = DEFAULT_SO_TIMEOUT_MS;
		if (connectionTimeout <= 0)
			connectionTimeout = DEFAULT_CONNECTION_TIMEOUT_MS;
		this.connectionTimeout = connectionTimeout;
		this.soTimeout = soTimeout;
		this.connectionHandler = connectionHandler;
	}

	public void setStarting(boolean starting) {
		startingOrStarted = starting;
	}
	
	public boolean isStartingOrStarted() {
		return startingOrStarted;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Blocks the caller until disconnect() or an interrupt during the reconnect wait, so it
	 * belongs on its own thread.
	 */
	public void run() {
		interrupted = false;

		do {
			Exception ex = null;
			try {
				Log.d(TAG, "TcpClient: Opening connection..." + host);
				Log.d(TAG, "TcpClient: Using port " + ports[lastPort] + " to connect to " + host);
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, ports[lastPort]), connectionTimeout);
				socket.setSoTimeout(soTimeout);
				in = socket.getInputStream();
				out = socket.getOutputStream();
				connected = true;
				// A failure inside didConnect is only logged and leaves the connection up.
				if (connectionHandler != null)
					try {
						connectionHandler.didConnect();
					} catch (Exception e) {
						Log.d(TAG, "TcpClient: Error handling didConnect", e);
					}
				Log.d(TAG, "TcpClient: Connection opened.");
				retry = 0;
				String buffer = "";
				while (true) {
					int b = in.read();
					if (b >= 0) {
						ByteArrayOutputStream bo = new ByteArrayOutputStream(b);
						bo.write(b);
						// One char per byte; the message's UTF-8 is decoded once its closing brace is in.
						String s = bo.toString("ISO-8859-1");
						// s holds exactly one char, so pos is either 0 or -1.
						int pos = s.indexOf("}");
						if (pos != -1) {
							buffer += s.substring(0, pos + 1);
							// Without a handler the message is dropped. An exception thrown by
							// didReceiveData ends this connection like a read error.
							if (connectionHandler != null) {
								// A two-byte character such as é arrives as two Latin-1 chars, is
								// turned back into the same two bytes here, and is decoded as one
								// é.
								buffer = new String(buffer.getBytes("ISO-8859-1"), "UTF-8");
								Log.d(TAG, "TcpClient: Received server message: [" + buffer + "]");
								connectionHandler.didReceiveData(buffer);
							}
							// The remainder after a one-char brace is empty, so the next message
							// starts blank.
							buffer = s.substring(pos + 1);
						} else {
							buffer += s;
						}
					} else {
						// A read() of -1 means the peer closed the link; throwing sends it through
						// the shared cleanup and reconnect path.
						throw new EOFException("Connection reset.");
					}
				}
			} catch (UnknownHostException e) {
				Log.d(TAG, "TcpClient: run(): " + e.toString());
				// After disconnect() the error is dropped, so didDisconnect receives null.
				if (!interrupted)
					ex = e;
			} catch (EOFException e) {
				Log.d(TAG, "TcpClient: run(): " + e.toString());
				if (!interrupted)
					ex = e;
			} catch (IOException e) {
				Log.d(TAG, "TcpClient: run(): " + e.toString());
				if (!interrupted)
					ex = e;
			} catch (Exception e) {
				Log.d(TAG, "TcpClient: run(): " + e.toString());
				if (!interrupted)
					ex = e;
			} finally {
				try {
					socket.close();
					out.close();
					in.close();
					} catch (Exception e) {}
			}
			// Only a session that reached the connected state reports didDisconnect. A failed
			// connect instead rotates the port: with two ports and lastPort at 1, it wraps to 0.
			if (connected) {
				connected = false;
				if (connectionHandler != null)
					try {
						connectionHandler.didDisconnect(ex);
					} catch (Exception e) {
						Log.d(TAG, "TcpClient: Error handling didDisconnect", e);
					}
			} else {
				lastPort = (lastPort + 1) % ports.length;
				Log.d(TAG, "TcpClient: Switching to " + ports[lastPort] + " for next try");
			}
			try {
				// After disconnect() there is no wait, and the loop ends at once.
				if (!interrupted) {
					Thread.sleep(RECONNECT_DELAY_MS);
					Log.d(TAG, "TcpClient: Reconnecting #" + ++retry);
				}
			} catch (InterruptedException e) {
				// An interrupt during the wait stops reconnecting.
				break;
			}
		} while (!interrupted);
		// Cleared on every exit, so isStartingOrStarted reports false once the loop is over.
		startingOrStarted = false;
	}

	/**
	 * Returns false if the write fails, including the NullPointerException raised when no
	 * connection has opened a stream yet.
	 */
	public boolean write(String data) {
		boolean rc = false;
		try {
			out.write(data.getBytes("UTF-8"));
			out.flush();
			rc = true;
			// The data is not logged: a register or token message carries the push token.
			Log.d(TAG, "TcpClient: Data written.");
		} catch (IOException e) {
			Log.d(TAG, "TcpClient: write(): " + e.toString());
		} catch (NullPointerException e) {
			Log.d(TAG, "TcpClient: write(): " + e.toString());
		}
		return rc;
	}

	/**
	 * The flag is set before the close, so the exception the close causes in run()'s blocked read
	 * ends the loop instead of triggering a reconnect.
	 */
	public void disconnect() {
		try {
			Log.d(TAG, "TcpClient: Closing the socket connection.");
			interrupted = true;
			if (socket != null) {
				socket.close();
			}

			if (out != null & in != null) {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			Log.d(TAG, "TcpClient: disconnect(): " + e.toString());
		}
	}
}
