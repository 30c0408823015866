// Stand-in for the NetFilm video service: catalogue search, details, episodes, links (for a valid token only),
// HLS playlists and cover images, all computed from seed.json's "netfilm" (movies, and shows with episodes).
package ch.lordaro.mtel.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

final class NetFilmRoutes {

    static final String SERVICE = "www.videoservice.example";
    /** Seconds of one HLS segment. */
    static final int SEGMENT_SECONDS = 10;
    static final String[] DETAIL_KEYS = {"id", "title", "year", "cover", "rate_id", "rate_value", "description",
            "Glumci", "Producent", "Scenario"};

    private NetFilmRoutes() {}

    static void register(Backend b) {
        b.route("POST", SERVICE, "/api/search", req -> search(b, req));
        b.route("GET", SERVICE, "/api/details/", req -> details(b, req));
        b.route("GET", SERVICE, "/api/episodes/", req -> episodes(b, req));
        b.route("GET", SERVICE, "/api/links/", req -> links(b, req));
        b.route("GET", SERVICE, "/hls/", req -> stream(b, req));
        b.route("GET", SERVICE, "/covers/", req -> cover(b, req, 240, 360));
        b.route("GET", "www.netfilm.tv", "/covers/thumbs/", req -> cover(b, req, 80, 120));
    }

    private static JsonArray list(Backend b, String type) {
        return b.state().getAsJsonObject("netfilm").getAsJsonArray("movie".equals(type) ? "movies" : "shows");
    }

    private static JsonObject byId(JsonArray videos, String id) {
        for (JsonElement e : videos) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A movie, or an episode of some show, by its id: the things that have a stream. */
    private static JsonObject streamable(Backend b, String id) {
        JsonObject movie = byId(list(b, "movie"), id);
        if (movie != null) return movie;
        for (JsonElement show : list(b, "show")) {
            JsonObject episode = byId(show.getAsJsonObject().getAsJsonArray("episodes"), id);
            if (episode != null) return episode;
        }
        return null;
    }

    private static String param(Backend.Request req, String name) {
        for (String pair : String.valueOf(req.query).split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    /** {"search_text": t}: the movies group, then the shows group, of the videos whose title holds t (all for no t). */
    private static Backend.Reply search(Backend b, Backend.Request req) {
        String text = Backend.str(req.json(), "search_text");
        JsonArray groups = new JsonArray();
        for (String type : new String[]{"movie", "show"}) {
            JsonArray items = new JsonArray();
            for (JsonElement e : list(b, type)) {
                JsonObject video = e.getAsJsonObject();
                if (text != null && !video.get("title").getAsString().toLowerCase(Locale.ROOT)
                        .contains(text.toLowerCase(Locale.ROOT))) continue;
                JsonObject item = new JsonObject();
                item.add("id", video.get("id"));
                item.addProperty("type", type);
                item.add("title", video.get("title"));
                item.addProperty("year", video.get("year").getAsString());
                item.add("cover", video.get("cover"));
                items.add(item);
            }
            JsonObject group = new JsonObject();
            group.addProperty("id", type);
            group.addProperty("groupName", type + "s");
            group.add("items", items);
            groups.add(group);
        }
        return Backend.Reply.ok("groups", groups);
    }

    /** details/{id}?type=movie|show */
    private static Backend.Reply details(Backend b, Backend.Request req) {
        String type = param(req, "type");
        JsonObject video = "movie".equals(type) || "show".equals(type) ? byId(list(b, type), req.rest) : null;
        if (video == null) return Backend.Reply.error("ERR_CODE_NOT_FOUND");
        JsonObject details = new JsonObject();
        for (String key : DETAIL_KEYS) details.add(key, video.get(key));
        details.addProperty("type", type);
        return Backend.Reply.ok("details", details);
    }

    /** episodes/{showId}: id and title of each episode, in order. */
    private static Backend.Reply episodes(Backend b, Backend.Request req) {
        JsonObject show = byId(list(b, "show"), req.rest);
        if (show == null) return Backend.Reply.error("ERR_CODE_NOT_FOUND");
        JsonArray episodes = new JsonArray();
        for (JsonElement e : show.getAsJsonArray("episodes")) {
            JsonObject episode = new JsonObject();
            episode.add("id", e.getAsJsonObject().get("id"));
            episode.add("title", e.getAsJsonObject().get("title"));
            episodes.add(episode);
        }
        return Backend.Reply.ok("episodes", episodes);
    }

    /** links/{id}/{token}: the HLS playlist of a movie or an episode, for a token that some account holds. */
    private static Backend.Reply links(Backend b, Backend.Request req) {
        String[] parts = req.rest.split("/");
        if (parts.length != 2 || !b.tokenValid(parts[1])) return Backend.Reply.error("ERR_CODE_INVALID_TOKEN");
        if (streamable(b, parts[0]) == null) return Backend.Reply.error("ERR_CODE_NOT_FOUND");
        JsonObject links = new JsonObject();
        links.addProperty("hls_link", "http://" + SERVICE + "/hls/" + parts[0] + ".m3u8");
        return Backend.Reply.ok("links", links);
    }

    /** hls/{id}.m3u8 lists the video's "seconds" in segments of SEGMENT_SECONDS; hls/{id}/segN.ts serves segment N. */
    private static Backend.Reply stream(Backend b, Backend.Request req) {
        if (!req.rest.matches("\\d+(\\.m3u8|/seg\\d{1,6}\\.ts)")) return Backend.Reply.notFound();
        String id = req.rest.replaceAll("\\D.*", "");
        JsonObject video = streamable(b, id);
        if (video == null) return Backend.Reply.notFound();
        int seconds = video.get("seconds").getAsInt();
        int segments = (seconds + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS;
        if (req.rest.equals(id + ".m3u8")) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < segments; i++) {
                m3u8.append("#EXTINF:").append(Math.min(SEGMENT_SECONDS, seconds - i * SEGMENT_SECONDS))
                        .append(".0,\n").append(id).append("/seg").append(i).append(".ts\n");
            }
            m3u8.append("#EXT-X-ENDLIST\n");
            return new Backend.Reply(200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (Integer.parseInt(req.rest.replaceAll(".*/seg|\\.ts$", "")) >= segments) return Backend.Reply.notFound();
        byte[] packet = new byte[188]; // one MPEG-TS null packet
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47; packet[1] = 0x1F; packet[2] = (byte) 0xFF; packet[3] = 0x10;
        return new Backend.Reply(200, "video/mp2t", packet);
    }

    /** A cover named by some movie or show: a PNG of one colour, taken from the name, in the size given. */
    private static Backend.Reply cover(Backend b, Backend.Request req, int width, int height) throws IOException {
        boolean known = false;
        for (String type : new String[]{"movie", "show"}) {
            for (JsonElement e : list(b, type)) known |= req.rest.equals(Backend.str(e.getAsJsonObject(), "cover"));
        }
        if (!known) return Backend.Reply.notFound();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((req.rest.hashCode() & 0xFF) / 255f, 0.6f, 0.7f);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Backend.Reply(200, "image/png", png.toByteArray());
    }
}
