// Stand-in for the voice signalling server: plain TCP on 127.0.0.1:60601, relaying VoiceClient's messages between registered numbers.
package ch.lordaro.mtel.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clients write JSON objects back to back; each message carries "msg", "origin" and, for a call, "destination".
 * register/unregister map a number to its connection, ping gets pong, and call, answer, hangup, busy, sdp_*, ice,
 * dtmf and hold go to the destination, the sender getting {"msg":"result","result":"ok","for":msg} (or "error").
 * A call to a number that is not connected, or that is in another call, goes out as a call push to the origin
 * "mtelvoice.NUMBER" (see push); so does a hangup of a call that rings there. Everything sent is one flat UTF-8 object with
 * no brace inside its strings, as TcpClient reads it.
 */
public final class VoiceServer {

    public static final int PORT = 60601;

    private static VoiceServer instance;

    private final Backend backend;
    private final ServerSocket server;
    private final Map<String, Peer> registered = new HashMap<>();
    private final List<Peer> peers = new ArrayList<>();
    /** The Firebase data messages (origin, message, timestamp) sent for numbers that no TCP push reached, oldest first. */
    public final List<Map<String, String>> firebase = Collections.synchronizedList(new ArrayList<>());

    private VoiceServer(Backend backend) throws IOException {
        this.backend = backend;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", PORT));
        Thread accept = new Thread(this::accept, "voice server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts the server for this backend; Backend.stop() closes it. */
    public static void register(Backend b) {
        try {
            VoiceServer server = new VoiceServer(b);
            instance = server;
            b.onStop(server::close);
        } catch (IOException e) {
            throw new IllegalStateException("voice server did not start", e);
        }
    }

    public static VoiceServer get() {
        return instance;
    }

    /** Whether a connection is registered under this number. */
    public synchronized boolean isRegistered(String number) {
        return registered.containsKey(number);
    }

    private synchronized void close() {
        try {
            server.close();
            for (Peer p : peers) p.socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Peer peer = new Peer(server.accept());
                synchronized (this) {
                    peers.add(peer);
                }
                Thread t = new Thread(peer::read, "voice peer");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private final class Peer {
        final Socket socket;

        Peer(Socket socket) {
            this.socket = socket;
        }

        /** Splits the stream into objects by brace depth outside strings. */
        void read() {
            try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                int depth = 0;
                boolean string = false, escaped = false;
                for (int c; (c = in.read()) >= 0; ) {
                    if (depth == 0 && c != '{') continue;
                    text.append((char) c);
                    if (string) {
                        if (escaped) escaped = false;
                        else if (c == '\\') escaped = true;
                        else if (c == '"') string = false;
                    } else if (c == '"') {
                        string = true;
                    } else if (c == '{') {
                        depth++;
                    } else if (c == '}' && --depth == 0) {
                        handle(this, text.toString());
                        text.setLength(0);
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                gone(this);
            }
        }

        synchronized void send(JsonObject msg) {
            String json = msg.toString();
            StringBuilder out = new StringBuilder("{");
            for (int i = 1; i < json.length() - 1; i++) {
                char c = json.charAt(i);
                if (c == '{' || c == '}') out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            try {
                OutputStream o = socket.getOutputStream();
                o.write(out.append('}').toString().getBytes(StandardCharsets.UTF_8));
                o.flush();
            } catch (IOException e) {
                // the read loop notices
            }
        }
    }

    private synchronized void gone(Peer peer) {
        peers.remove(peer);
        registered.values().removeIf(p -> p == peer);
    }

    private void handle(Peer peer, String text) {
        synchronized (backend) {
            handle(peer, text, calls());
        }
    }

    /** Number -> the other party of its call (set up, ringing or going on), in the backend's state, so reset() ends all calls. */
    private JsonObject calls() {
        JsonObject state = backend.state();
        if (!state.has("voice_calls")) state.add("voice_calls", new JsonObject());
        return state.getAsJsonObject("voice_calls");
    }

    private synchronized void handle(Peer peer, String text, JsonObject calls) {
        JsonObject msg;
        try {
            JsonElement e = JsonParser.parseString(text);
            msg = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = Backend.str(msg, "msg"), origin = Backend.str(msg, "origin"), destination = Backend.str(msg, "destination");
        if (type == null) return;
        if (type.equals("ping")) {
            peer.send(object("msg", "pong"));
        } else if (origin == null || origin.isEmpty()) {
            peer.send(result(type, "origin missing"));
        } else if (type.equals("register")) {
            registered.put(origin, peer);
            peer.send(result(type, null));
        } else if (type.equals("unregister")) {
            registered.remove(origin, peer);
            String other = Backend.str(calls, origin);
            calls.remove(origin);
            if (other != null && origin.equals(Backend.str(calls, other))) calls.remove(other);
            peer.send(result(type, null));
        } else if (type.equals("token")) {
            peer.send(result(type, null));
        } else if (destination == null || destination.isEmpty()) {
            peer.send(result(type, "destination missing"));
        } else if (type.equals("call")) {
            call(peer, msg, origin, destination, calls);
        } else {
            relay(peer, msg, type, origin, destination, calls);
        }
    }

    private void call(Peer peer, JsonObject msg, String origin, String destination, JsonObject calls) {
        JsonObject call = object("msg", "call", "origin", origin, "video", Backend.str(msg, "video"));
        Peer callee = registered.get(destination);
        boolean busy = calls.has(destination);
        if (callee != null && !busy) {
            callee.send(call);
        } else if (!push(destination, call)) {
            peer.send(result("call", busy ? "busy" : "not reachable"));
            return;
        }
        calls.addProperty(origin, destination);
        if (!busy) calls.addProperty(destination, origin);
        peer.send(result("call", null));
    }

    /** Goes to the destination only while its call is with the origin; a call's end frees both numbers. */
    private void relay(Peer peer, JsonObject msg, String type, String origin, String destination, JsonObject calls) {
        if (origin.equals(Backend.str(calls, destination))) {
            Peer to = registered.get(destination);
            if (to != null) to.send(msg);
            else if (type.equals("hangup")) push(destination, object("msg", "hangup", "origin", origin));
        }
        if (type.equals("hangup") || type.equals("busy")) {
            if (destination.equals(Backend.str(calls, origin))) calls.remove(origin);
            if (origin.equals(Backend.str(calls, destination))) calls.remove(destination);
        }
        peer.send(result(type, null));
    }

    /**
     * Pushes a voice message to the number's origin "mtelvoice.NUMBER" registered with the push proxy: through the TCP
     * push server, else as the Firebase data message the proxy sends to its token instead (kept in firebase).
     * False when the origin has no push registration.
     */
    private boolean push(String number, JsonObject msg) {
        String origin = "mtelvoice." + number;
        if (PushServer.push(origin, msg.toString()) > 0) return true;
        if (!backend.state().getAsJsonObject("push_registrations").has(origin)) return false;
        Map<String, String> data = new HashMap<>();
        data.put("origin", origin);
        data.put("message", Base64.getEncoder().encodeToString(msg.toString().getBytes(StandardCharsets.UTF_8)));
        data.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        firebase.add(data);
        return true;
    }

    private static JsonObject result(String type, String error) {
        JsonObject o = error == null ? object("msg", "result", "result", "ok") : object("msg", "error", "error", error);
        o.addProperty("for", type);
        return o;
    }

    private static JsonObject object(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }
}
