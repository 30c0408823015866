// Stand-in for the operator's TCP push server on 127.0.0.1:12000 (plain TCP, flat JSON frames, no delimiter).
// A client pings {"msg":"ping","origin":"<msisdn>","token":"<instance token>"} and is answered {"msg":"pong"}.
// To push to an origin that the push proxy registered with platform "tcp" (ChatRoutes, POST
// prelive.push.example /tfcmapi/api/user/register), call from any stand-in of the same Backend copy:
//     PushServer.push("mtelvoice.436641234567", "{\"msg\":\"call\",\"origin\":\"436509876543\"}");
// (or push(origin, payload, timestampSeconds) for an older push; connected(origin) tells whether the app is there; drop(origin) closes its connections). Every connection whose last ping carried the
// token registered for that origin gets {"msg":"result","result":"ok","for":"message","message":B64(E)} with
// E = {"origin":origin,"message":B64(payload),"timestamp":"<epoch seconds>"}; push returns how many got it.
package ch.lordaro.mtel.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushServer {

    public static final int PORT = 12000;

    private static volatile PushServer current;

    private final Backend backend;
    private final ServerSocket server;
    /** Open connections and the token of their last ping ("" before the first). */
    private final Map<Socket, String> tokens = new ConcurrentHashMap<>();

    private PushServer(Backend backend) throws IOException {
        this.backend = backend;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        Thread accept = new Thread(this::accept, "push-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Listens on PORT for this backend and has the backend's stop() close it. */
    static void start(Backend backend) {
        try {
            PushServer s = new PushServer(backend);
            current = s;
            backend.onStop(s::stop);
        } catch (IOException e) {
            throw new IllegalStateException("push server did not start", e);
        }
    }

    /** Whether a connection has pinged with the token registered for this origin. */
    public static boolean connected(String origin) {
        PushServer s = current;
        JsonObject registration = s == null ? null : s.registration(origin);
        return registration != null && s.tokens.containsValue(Backend.str(registration, "token"));
    }

    private JsonObject registration(String origin) {
        synchronized (backend) {
            return backend.state().getAsJsonObject("push_registrations").getAsJsonObject(origin);
        }
    }

    public static int push(String origin, String payload) {
        return push(origin, payload, System.currentTimeMillis() / 1000);
    }

    public static int push(String origin, String payload, long timestampSeconds) {
        PushServer s = current;
        if (s == null) return 0;
        JsonObject registration = s.registration(origin);
        if (registration == null || !"tcp".equals(Backend.str(registration, "platform"))) return 0;
        JsonObject envelope = new JsonObject();
        envelope.addProperty("origin", origin);
        envelope.addProperty("message", base64(payload));
        envelope.addProperty("timestamp", String.valueOf(timestampSeconds));
        JsonObject frame = new JsonObject();
        frame.addProperty("msg", "result");
        frame.addProperty("result", "ok");
        frame.addProperty("for", "message");
        frame.addProperty("message", base64(envelope.toString()));
        int sent = 0;
        for (Map.Entry<Socket, String> e : s.tokens.entrySet()) {
            if (e.getValue().equals(Backend.str(registration, "token")) && s.write(e.getKey(), frame.toString())) sent++;
        }
        return sent;
    }

    /** Closes the connections whose last ping carried the token registered for this origin, as a server restart would. */
    public static void drop(String origin) {
        PushServer s = current;
        JsonObject registration = s == null ? null : s.registration(origin);
        if (registration == null) return;
        for (Map.Entry<Socket, String> e : s.tokens.entrySet()) {
            if (e.getValue().equals(Backend.str(registration, "token"))) s.close(e.getKey());
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                tokens.put(socket, "");
                Thread reader = new Thread(() -> read(socket), "push-connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the client's frames (one JSON object after another) and answers each ping. */
    private void read(Socket socket) {
        try {
            JsonReader in = new JsonReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            in.setLenient(true);
            while (true) {
                JsonObject frame = JsonParser.parseReader(in).getAsJsonObject();
                if ("ping".equals(Backend.str(frame, "msg"))) {
                    String token = Backend.str(frame, "token");
                    tokens.put(socket, token == null ? "" : token);
                    write(socket, "{\"msg\":\"pong\"}");
                }
            }
        } catch (IOException | RuntimeException e) {
            close(socket);
        }
    }

    private boolean write(Socket socket, String frame) {
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (socket) {
                out.write(frame.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            close(socket);
            return false;
        }
    }

    private void close(Socket socket) {
        tokens.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void stop() {
        if (current == this) current = null;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : tokens.keySet()) close(socket);
    }
}
