// Stand-in for the contacts, chat and push-proxy servers: which numbers have accounts, the chat server
// (users, conversations and their messages kept in the state's "chat"), the push proxy's registrations
// ("push_registrations", by origin) and the TCP push server (PushServer) that a new message is pushed through.
package ch.lordaro.mtel.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;
import java.util.TreeSet;

import ch.lordaro.mtel.stub.Backend.Reply;
import ch.lordaro.mtel.stub.Backend.Request;

public final class ChatRoutes {

    private ChatRoutes() {}

    public static void register(Backend b) {
        b.route("POST", "carrier.example", "/selfcare/api/checknumreg", req -> checkNumbers(b, req));
        b.route("POST", "prelive.push.example", "/tfcmapi/api/user/register", req -> registerPush(b, req));
        b.route("POST", "chat.example", "/chat2/register/", req -> registerUser(b, req));
        b.route("POST", "chat.example", "/chat2/message", req -> message(b, req));
        b.route("GET", "chat.example", "/chat2/conversations/", req -> conversations(b, req));
        b.route("GET", "chat.example", "/chat2/now", req -> result(new com.google.gson.JsonPrimitive(now())));
        b.route("POST", "chat.example", "/chat2/delivered", req -> delivered(b, req));
        PushServer.start(b);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Reply result(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "ok");
        if (data != null) o.add("data", data);
        return Reply.json(o);
    }

    private static Reply failed(String why) {
        JsonObject o = new JsonObject();
        o.addProperty("result", "error");
        o.addProperty("error", why);
        return Reply.json(o);
    }

    /** {"numbers":[...]} -> {"status":"ok","details":[the numbers that have an account]} */
    private static Reply checkNumbers(Backend b, Request req) {
        JsonObject body = req.json();
        if (body == null || !body.has("numbers")) return Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        Set<String> found = new TreeSet<>();
        for (JsonElement n : body.getAsJsonArray("numbers")) {
            if (b.accountByMsisdn(n.getAsString()) != null) found.add(n.getAsString());
        }
        JsonArray details = new JsonArray();
        for (String n : found) details.add(n);
        return Reply.ok("details", details);
    }

    /** {"token","origin","platform"}: the origin's pushes go to that token on that platform from now on. */
    private static Reply registerPush(Backend b, Request req) {
        JsonObject body = req.json();
        String origin = Backend.str(body, "origin"), token = Backend.str(body, "token");
        if (origin == null || token == null) return Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        JsonObject registration = new JsonObject();
        registration.addProperty("token", token);
        registration.addProperty("platform", Backend.str(body, "platform"));
        b.state().getAsJsonObject("push_registrations").add(origin, registration);
        return Reply.ok();
    }

    private static JsonObject chat(Backend b) {
        return b.state().getAsJsonObject("chat");
    }

    /** The chat user of this origin (its id is its participant id in every conversation), made when new. */
    private static JsonObject user(Backend b, String origin, String alias) {
        JsonArray users = chat(b).getAsJsonArray("users");
        for (JsonElement e : users) {
            JsonObject u = e.getAsJsonObject();
            if (origin.equals(Backend.str(u, "origin"))) {
                if (alias != null) u.addProperty("alias", alias);
                return u;
            }
        }
        JsonObject u = new JsonObject();
        u.addProperty("id", users.size() + 1);
        u.addProperty("origin", origin);
        u.addProperty("alias", alias == null ? origin : alias);
        users.add(u);
        return u;
    }

    private static Reply registerUser(Backend b, Request req) {
        String origin = Backend.str(req.json(), "origin");
        if (origin == null || origin.isEmpty()) return failed("no origin");
        user(b, origin, Backend.str(req.json(), "alias"));
        return result(null);
    }

    /** {"from","to":[...],"payload","msg_uuid"}: stored in the conversation of exactly these participants; pushed to the others. */
    private static Reply message(Backend b, Request req) {
        JsonObject body = req.json();
        String from = Backend.str(body, "from"), text = Backend.str(body, "payload");
        if (from == null || text == null || body.getAsJsonArray("to") == null) return failed("bad message");
        Set<String> origins = new TreeSet<>();
        origins.add(from);
        for (JsonElement to : body.getAsJsonArray("to")) origins.add(to.getAsString());
        if (origins.size() < 2) return failed("no recipient");
        JsonObject conversation = null;
        JsonArray conversations = chat(b).getAsJsonArray("conversations");
        for (JsonElement e : conversations) {
            if (origins.equals(originsOf(e.getAsJsonObject()))) conversation = e.getAsJsonObject();
        }
        if (conversation == null) {
            conversation = new JsonObject();
            conversation.addProperty("id", 1000 + conversations.size() + 1);
            JsonArray participants = new JsonArray();
            for (String origin : origins) participants.add(user(b, origin, null).deepCopy());
            conversation.add("participants", participants);
            conversation.add("messages", new JsonArray());
            conversations.add(conversation);
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("msg_id", chat(b).get("next_msg_id").getAsLong());
        chat(b).addProperty("next_msg_id", chat(b).get("next_msg_id").getAsLong() + 1);
        msg.addProperty("msg_uuid", Backend.str(body, "msg_uuid"));
        msg.addProperty("sender", user(b, from, null).get("id").getAsInt());
        msg.addProperty("sent_on", now());
        msg.addProperty("delivered_on", 0);
        msg.addProperty("seen_on", 0);
        msg.addProperty("message", text);
        conversation.getAsJsonArray("messages").add(msg);
        for (String origin : origins) {
            if (!origin.equals(from)) PushServer.push("mtelchat." + origin, "{\"msg\":\"message\",\"from\":\"" + from + "\"}");
        }
        JsonObject data = new JsonObject();
        data.add("msg_id", msg.get("msg_id"));
        data.add("conversation_id", conversation.get("id"));
        data.add("sent_on", msg.get("sent_on"));
        return result(data);
    }

    private static Set<String> originsOf(JsonObject conversation) {
        Set<String> origins = new TreeSet<>();
        for (JsonElement p : conversation.getAsJsonArray("participants")) origins.add(Backend.str(p.getAsJsonObject(), "origin"));
        return origins;
    }

    /** GET conversations/{origin}[/{since}]: the origin's conversations with their messages sent after since (epoch s). */
    private static Reply conversations(Backend b, Request req) {
        String[] parts = req.rest.split("/");
        long since = parts.length > 1 ? Long.parseLong(parts[1]) : -1;
        JsonArray data = new JsonArray();
        for (JsonElement e : chat(b).getAsJsonArray("conversations")) {
            JsonObject conversation = e.getAsJsonObject();
            if (!originsOf(conversation).contains(parts[0])) continue;
            JsonArray messages = new JsonArray();
            for (JsonElement m : conversation.getAsJsonArray("messages")) {
                if (m.getAsJsonObject().get("sent_on").getAsLong() > since) messages.add(m);
            }
            if (messages.size() == 0) continue;
            JsonObject copy = new JsonObject();
            copy.add("id", conversation.get("id"));
            copy.add("participants", conversation.get("participants"));
            copy.add("messages", messages);
            data.add(copy);
        }
        return result(data);
    }

    /**
     * {"from","conversations_feedback":[{user_id,conversation_id,last_msg_ts}]}: the conversation's "delivered" keeps
     * each participant's last_msg_ts; the others' messages up to it get a delivered_on.
     */
    private static Reply delivered(Backend b, Request req) {
        JsonObject body = req.json();
        if (body == null || body.getAsJsonArray("conversations_feedback") == null) return failed("no feedback");
        for (JsonElement f : body.getAsJsonArray("conversations_feedback")) {
            JsonObject feedback = f.getAsJsonObject();
            for (JsonElement e : chat(b).getAsJsonArray("conversations")) {
                if (e.getAsJsonObject().get("id").getAsLong() != feedback.get("conversation_id").getAsLong()) continue;
                if (!e.getAsJsonObject().has("delivered")) e.getAsJsonObject().add("delivered", new JsonObject());
                e.getAsJsonObject().getAsJsonObject("delivered").add(feedback.get("user_id").getAsString(), feedback.get("last_msg_ts"));
                for (JsonElement m : e.getAsJsonObject().getAsJsonArray("messages")) {
                    JsonObject msg = m.getAsJsonObject();
                    if (msg.get("sender").getAsLong() != feedback.get("user_id").getAsLong()
                            && msg.get("sent_on").getAsLong() <= feedback.get("last_msg_ts").getAsLong()
                            && msg.get("delivered_on").getAsLong() == 0) msg.addProperty("delivered_on", now());
                }
            }
        }
        return result(null);
    }
}
