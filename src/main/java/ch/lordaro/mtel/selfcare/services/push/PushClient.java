/*
 * Keeps one push connection alive and turns the server's JSON frames into handler callbacks.
 * connect() runs the TCP client's loop on a new thread, and that client calls didConnect,
 * didReceiveData and didDisconnect on that thread. Each connect starts a Heartbeat thread that
 * pings and forces the TCP client to reconnect when no pong arrives within the timeout; each
 * disconnect stops it. The reader thread sets the pong flag, and the heartbeat clears and checks
 * it.
 */
package ch.lordaro.mtel.selfcare.services.push;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class PushClient implements PushTcpConnectionHandler {

    private final int TAG_MSG_PING = 0;
    private final int TAG_MSG_MESSAGE = 1;
    private PushHandler pushHandler;
    private PushTcpClient tcpClient;
    private String phoneNumber;
    private String token;
    private String TAG_DEBUG = "PUSH_CLIENT_DEBUG";
    private PushClientState pushClientState;
    /**
     * Ports the TCP client tries in turn; with one entry, every retry uses 12000.
     */
    private final int[] pushPorts = new int[]{12000};

    private Heartbeat heartbeat;
    private boolean isPongReceived;

    /**
     * With a pong, a heartbeat cycle lasts PING_TIMEOUT plus PING_PERIOD, so pings go out every 25
     * seconds (5000 + 20000 ms).
     */
    private final static int PING_PERIOD = 20000;
    private final static int PING_TIMEOUT = 5000;

    private PushClient _instance;

    private enum PushClientState {
        Disconnected,
        Connecting,
        Connected
    }

    public PushClient(String pushServer, String phoneNumber, String token, PushHandler pushHandler) {
        _instance = this;
        this.pushHandler = pushHandler;

        this.phoneNumber = phoneNumber;
        this.token = token;
        // A read timeout of 0 leaves reads blocking with no limit, while the default connection
        // timeout bounds each connect attempt.
        this.tcpClient = new PushTcpClient(pushServer, pushPorts, PushTcpClient.DEFAULT_CONNECTION_TIMEOUT_MS, 0, _instance);
    }

    public synchronized void connect() {
        Log.d(TAG_DEBUG, "PUSH TCP CLIENT starting or started: " + tcpClient.isStartingOrStarted());
        // The flag is set before the thread starts so that a second call in the meantime does not
        // start another loop. The TCP client clears the flag when its loop ends, which lets
        // connect() start again.
        if (!tcpClient.isStartingOrStarted()) {
            this.tcpClient.setStarting(true);
            pushClientState = PushClientState.Connecting;
            (new Thread() {
                @Override
                public void run() {
                    tcpClient.run();
                }
            }).start();
        }
    }

    public void disconnect() {
        if (tcpClient != null) {
            tcpClient.disconnect();
        }
    }

    private void debug(String msg) {
        String flags = "flags=[pushClientState=" + pushClientState + "]";
        Log.d(TAG_DEBUG, msg + " " + flags);
    }


    private void sendPing() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "ping");
            msg.put("origin", phoneNumber);
            msg.put("token", token);
            tcpClient.write(String.valueOf(msg));
        } catch (JSONException e) {
            Log.e("PushClient", "PushClient: Error sending ping", e);
        }
    }


    private int parseTag(String tag) {
        if ("ping".equals(tag)) {
            return TAG_MSG_PING;
        }
        if ("message".equals(tag)) {
            return TAG_MSG_MESSAGE;
        }
        return -1;
    }

    private void handleResponse(JSONObject response) {
        boolean isPong = false;
        try {
            // A frame without a "msg" key makes getString throw, and the catch below logs it.
            isPong = "pong".equals(response.getString("msg"));
            if (isPong) {
                isPongReceived = true;
            } else {
                debug("Got data from server: " + response);
            }
            // Acknowledgements are routed by their "for" value: "ping" counts as a pong, "message"
            // passes the "message" string to the handler, and anything else (parseTag gives -1) is
            // only logged.
            if ("result".equals(response.getString("msg"))) {
                if ("ok".equals(response.getString("result"))) {
                    int tag = parseTag(response.getString("for"));
                    switch (tag) {
                        case TAG_MSG_PING:
                            isPongReceived = true;
                            break;
                        case TAG_MSG_MESSAGE:
                            if (pushHandler != null) {
                                String message = response.getString("message");
                                pushHandler.onMessage(message);
                            }
                            break;
                        default:
                            debug("Response TAG (nothing done on response): " + tag);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e("PushClient", "PushClient: Error handling response:" + response, t);
        }
        if (!isPong) {
            debug("After response handled");
        }
    }

    @Override
    public void didReceiveData(String data) {
        try {
            JSONObject response = new JSONObject(data);
            handleResponse(response);
        } catch (Throwable t) {
            Log.e("PushClient", "PushClient: Error handling response: [" + data + "]", t);
        }
    }

    @Override
    public void didDisconnect(Exception exception) {
        debug("Disconnected from signaling server!");
        Log.d("PushClient", "PushClient: Push client disconnected!");
        // Stopping the heartbeat keeps it from pinging or reconnecting while the TCP loop waits to
        // reconnect; didConnect starts a fresh one.
        if (heartbeat != null) heartbeat.interrupt();
        pushClientState = PushClientState.Disconnected;
    }

    private class Heartbeat extends Thread {

        @Override
        public void run() {
            Log.d("PushClient", "PushClient: Heartbeat started.");
            while (true) {
                // The flag is cleared before each ping so that only a reply to this ping, arriving
                // within PING_TIMEOUT, counts.
                isPongReceived = false;
                sendPing();

                try {
                    Thread.sleep(PING_TIMEOUT);
                } catch (InterruptedException e) {
                    break;
                }

                // Closing the socket makes the reader thread fail, report didDisconnect and
                // reconnect after its delay. didDisconnect interrupts this thread, which ends the
                // loop at its next sleep.
                if (!isPongReceived) tcpClient.reconnect();
                else {
                    try {
                        Thread.sleep(PING_PERIOD);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            Log.d("PushClient", "PushClient: Heartbeat finished.");
        }
    }

    @Override
    public void didConnect() {
        debug("Connected to push server!");
        pushClientState = PushClientState.Connected;
        // Runs on the TCP client's thread right after the socket opens and before reading begins.
        heartbeat = new Heartbeat();
        heartbeat.start();
    }

}
