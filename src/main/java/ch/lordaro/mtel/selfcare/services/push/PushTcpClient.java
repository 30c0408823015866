/*
 * Runs a blocking, reconnecting TCP client that reads '}'-terminated text frames and reports
 * events to a connection handler. run() loops until disconnect() sets the interrupted flag. Each
 * pass connects to the current port, reports didConnect and reads frames until the socket fails.
 * It then reports didDisconnect if it had connected, or moves to the next port if not, and waits
 * three seconds before trying again. write(), disconnect() and reconnect() are called from other
 * threads and act on the socket and streams the loop last opened.
 */
package ch.lordaro.mtel.selfcare.services.push;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

@SuppressWarnings("all")
public class PushTcpClient {

    private String host;
    private int[] ports;

    private int connectionTimeout;
    private int soTimeout;

    private InputStream in;
    private OutputStream out;
    /**
     * This is volatile because disconnect() sets it from another thread while run() reads it after
     * the socket closes.
     */
    private volatile boolean interrupted;
    private PushTcpConnectionHandler connectionHandler;
    private Socket socket;
    private boolean connected;
    private int retry;
    /**
     * The caller sets this before starting run() on a thread, and run() clears it when it returns.
     */
    private boolean startingOrStarted;
    /**
     * Index into ports for the next attempt. It advances only after a failed connect, so a dropped
     * connection retries the same port.
     */
    private int lastPort;
    private String TAG = "PUSH_TCP_CLIENT";

    public static final int DEFAULT_SO_TIMEOUT_MS = 60000;
    public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 60000;
    public static final int RECONNECT_DELAY_MS = 3000;

    public PushTcpClient(String host, int[] ports, int connectionTimeout, int soTimeout,
                         PushTcpConnectionHandler connectionHandler) {

        this.host = host;
        this.ports = ports;
        // A connection timeout of 0 or below falls back to 60000 ms. A read timeout of exactly 0
        // is kept, which the socket treats as no limit; only a negative one becomes 60000 ms.
        this.connectionTimeout = (connectionTimeout <= 0) ? DEFAULT_CONNECTION_TIMEOUT_MS : connectionTimeout;
        this.soTimeout = (soTimeout < 0) ? DEFAULT_SO_TIMEOUT_MS : soTimeout;

        this.connectionHandler = connectionHandler;
    }

    public void setStarting(boolean startingOrStarted) {
        this.startingOrStarted = startingOrStarted;
    }

    public boolean isStartingOrStarted() {
        return startingOrStarted;
    }

    public void run() {

        Exception exception = null;
        interrupted = false;

        while (!interrupted) {

            try {
                Log.d(TAG, "PushTcpClient: Opening connection..." + host);
                Log.d(TAG, "PushTcpClient: Using port " + ports[lastPort] + " to connect to " + host);

                socket = new Socket();

                // Open the connection
                socket.connect(new InetSocketAddress(host, ports[lastPort]), connectionTimeout);
                socket.setSoTimeout(soTimeout);
                in = socket.getInputStream();
                out = socket.getOutputStream();
                connected = true;
                if (connectionHandler != null) {
                    try {
                        connectionHandler.didConnect();
                    } catch (Exception e1) {
                        Log.d(TAG, "PushTcpClient: Error handling didConnect", e1);
                    }
                }
                Log.d(TAG, "PushTcpClient: Connection opened.");
                // The retry count restarts at each successful connect, so the reconnect log
                // numbers the attempts since the last connection.
                retry = 0;

                // The frame's bytes are gathered and decoded as UTF-8 at its "}", which never occurs
                // inside a multi-byte character.
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // This loop leaves only through an exception: end of stream becomes EOFException,
                // and a close from disconnect() or reconnect() fails the blocked read.
                while (true) {
                    int b = in.read();
                    if (b < 0)
                        throw new EOFException("Connection reset.");
                    bo.write(b);
                    if (b == '}') {
                        String msg = bo.toString("UTF-8");
                        if (connectionHandler != null) {
                            Log.d(TAG, "PushTcpClient: Received server message: [" + msg + "]");
                            connectionHandler.didReceiveData(msg);
                        }
                        bo.reset();
                    }
                }

            } catch (UnknownHostException ex) {
                Log.d(TAG, "PushTcpClient: run(): " + ex.toString());
                // After disconnect() the resulting error is expected, so no exception is passed to
                // didDisconnect.
                if (!interrupted) {
                    exception = ex;
                } else {
                    exception = null;
                }
            } catch (EOFException ex) {
                Log.d(TAG, "PushTcpClient: run(): " + ex.toString());
                if (!interrupted) {
                    exception = ex;
                } else {
                    exception = null;
                }
            } catch (IOException ex) {
                Log.d(TAG, "PushTcpClient: run(): " + ex.toString());
                if (!interrupted) {
                    exception = ex;
                } else {
                    exception = null;
                }
            } catch (Exception ex) {
                Log.d(TAG, "PushTcpClient: run(): " + ex.toString());
                if (!interrupted) {
                    exception = ex;
                } else {
                    exception = null;
                }
            } finally {
                try {
                    // Errors here are ignored, including those from streams that a failed connect
                    // never set.
                    socket.close();
                    out.close();
                    in.close();
                } catch (Exception ignored) {
                }
            }

            if (connected) {
                connected = false;
                if (connectionHandler != null) {
                    try {
                        connectionHandler.didDisconnect(exception);
                    } catch (Exception ex) {
                        Log.d(TAG, "PushTcpClient: Error handling didDisconnect", ex);
                    }
                }
            } else {
                // For example, with three ports and lastPort 2, (2 + 1) % 3 gives 0, which wraps
                // back to the first port.
                lastPort = (lastPort + 1) % ports.length;
                Log.d(TAG, "PushTcpClient: Switching to " + ports[lastPort] + " for next try");
            }

            // reconnect() leaves interrupted false, so the loop waits RECONNECT_DELAY_MS and opens
            // a new socket. disconnect() sets it, or an interrupt hits the sleep, and the loop
            // ends.
            if (!interrupted) {
                try {
                    Thread.sleep(RECONNECT_DELAY_MS);
                    Log.d(TAG, "PushTcpClient: Reconnecting #" + (++retry));
                } catch (InterruptedException ignored) {
                    break;
                }
            } else {
                break;
            }

        }

        // Clearing the flag lets the owner start the loop again.
        startingOrStarted = false;
    }

    /**
     * Returns false on an I/O error, or when no connection has yet set the output stream and the
     * write hits null.
     */
    public boolean write(String data) {
        try {
            out.write(data.getBytes("UTF-8"));
            out.flush();
            // The data is not logged: a ping carries the phone number and token.
            Log.d(TAG, "PushTcpClient: Data written.");
            return true;
        } catch (IOException ex) {
            Log.d(TAG, "PushTcpClient: write(): " + ex.toString());
        } catch (NullPointerException ex) {
            Log.d(TAG, "PushTcpClient: write(): " + ex.toString());
        }
        return false;
    }

    public void disconnect() {
        try {
            Log.d(TAG, "PushTcpClient: Closing the socket connection.");
            // The flag is set before closing so that the reading loop, woken by the closed socket,
            // treats the error as expected and exits.
            interrupted = true;
            if (socket != null)
                socket.close();
            if (out != null & in != null) {
                out.close();
                in.close();
            }
        } catch (IOException ex) {
            Log.d(TAG, "PushTcpClient: disconnect(): " + ex.toString());
        }
    }

    /**
     * Unlike disconnect(), this leaves interrupted false, so run() reports didDisconnect and
     * connects again after its delay.
     */
    public void reconnect() {
        try {
            Log.d(TAG, "PushTcpClient: Reconnecting the socket connection.");
            if (socket != null)
                socket.close();
            if (out != null & in != null) {
                out.close();
                in.close();
            }
        } catch (IOException ex) {
            Log.d(TAG, "PushTcpClient: disconnect(): " + ex.toString());
        }
    }

}
