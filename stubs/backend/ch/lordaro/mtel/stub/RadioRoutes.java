// Stand-in for the radio servers: station lists, a station's songs, search, station images and song streams, from seed.json's "radio".
package ch.lordaro.mtel.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Each station of "radio" holds its songs; lists give their count and total duration (ms). */
final class RadioRoutes {

    private static final int SEGMENT_MS = 10000;

    private RadioRoutes() {}

    static void register(Backend b) {
        b.route("GET", "stations.example", "/api/get_stations_list/", req -> stationList(b, req.rest.equals("featured")));
        b.route("GET", "stations.example", "/api/get_station_details/", req -> {
            JsonObject station = find(b, "stations", "id", req.rest);
            if (station == null) return Backend.Reply.notFound();
            JsonObject details = listed(station);
            details.add("songs", station.getAsJsonArray("songs"));
            return Backend.Reply.json(details);
        });
        b.route("POST", "stations.example", "/api/search", req -> search(b, Backend.str(req.json(), "term")));
        b.route("GET", "media-host.example", "/uploaded/files/", req -> image(find(b, "stations", "background_hash", req.rest)));
        b.route("GET", "music.service.example", "/streamer/api/stream/", req -> stream(find(b, "songs", "song_hash", req.rest.split("/")[0]), req.rest));
        b.route("GET", "music.service.example", "/mp3/", req -> {
            JsonObject song = find(b, "songs", "song_hash", req.rest.replace(".mp3", ""));
            // An MPEG audio frame header followed by silence; the player stand-in only checks that it is served.
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90;
            return song == null ? Backend.Reply.notFound() : new Backend.Reply(200, "audio/mpeg", frame);
        });
    }

    private static JsonArray stations(Backend b) {
        return b.state().getAsJsonObject("radio").getAsJsonArray("stations");
    }

    /** The station (what "stations") or song (what "songs") whose key has this value, or null. */
    private static JsonObject find(Backend b, String what, String key, String value) {
        for (JsonElement s : stations(b)) {
            if (what.equals("stations") && value.equals(Backend.str(s.getAsJsonObject(), key))) return s.getAsJsonObject();
            if (what.equals("songs")) {
                for (JsonElement song : s.getAsJsonObject().getAsJsonArray("songs")) {
                    if (value.equals(Backend.str(song.getAsJsonObject(), key))) return song.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** A station as the lists give it: no songs, but their count and total duration. */
    private static JsonObject listed(JsonObject station) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "name", "description", "background_hash"}) o.add(key, station.get(key));
        JsonArray songs = station.getAsJsonArray("songs");
        long total = 0;
        for (JsonElement song : songs) total += song.getAsJsonObject().get("duration").getAsLong();
        o.addProperty("tracks_counter", songs.size());
        o.addProperty("total_duration", total);
        return o;
    }

    private static Backend.Reply stationList(Backend b, boolean featuredOnly) {
        JsonArray list = new JsonArray();
        for (JsonElement s : stations(b)) {
            if (!featuredOnly || s.getAsJsonObject().get("featured").getAsBoolean()) list.add(listed(s.getAsJsonObject()));
        }
        return Backend.Reply.json(list);
    }

    private static Backend.Reply search(Backend b, String term) {
        if (term == null || term.trim().isEmpty()) return Backend.Reply.error("ERR_CODE_INVALID_REQ_PARAMS");
        String t = term.trim().toLowerCase();
        JsonArray stations = new JsonArray(), songs = new JsonArray();
        for (JsonElement s : stations(b)) {
            JsonObject station = s.getAsJsonObject();
            if (Backend.str(station, "name").toLowerCase().contains(t)) stations.add(listed(station));
            for (JsonElement song : station.getAsJsonArray("songs")) {
                if (Backend.str(song.getAsJsonObject(), "name").toLowerCase().contains(t)) songs.add(song);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("stations", stations);
        reply.add("songs", songs);
        return Backend.Reply.json(reply);
    }

    /** A small PNG filled with the station's colour. */
    private static Backend.Reply image(JsonObject station) throws IOException {
        if (station == null) return Backend.Reply.notFound();
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(Backend.str(station, "color")).getRGB();
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Backend.Reply(200, "image/png", out.toByteArray());
    }

    /** {hash}: an HLS playlist of 10 s segments as long as the song; {hash}/segN.ts: segment N. */
    private static Backend.Reply stream(JsonObject song, String rest) {
        if (song == null || !song.get("hash_exists").getAsBoolean()) return Backend.Reply.notFound();
        long duration = song.get("duration").getAsLong();
        int count = (int) ((duration + SEGMENT_MS - 1) / SEGMENT_MS);
        String hash = Backend.str(song, "song_hash");
        if (rest.equals(hash)) {
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < count; i++) {
                long ms = Math.min(SEGMENT_MS, duration - (long) i * SEGMENT_MS);
                m3u8.append("#EXTINF:").append(ms / 1000.0).append(",\n").append(hash).append("/seg").append(i).append(".ts\n");
            }
            m3u8.append("#EXT-X-ENDLIST\n");
            return new Backend.Reply(200, "application/vnd.apple.mpegurl", m3u8.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (rest.matches(".*/seg\\d{1,6}\\.ts") && Integer.parseInt(rest.replaceAll(".*/seg|\\.ts", "")) < count) {
            byte[] packet = new byte[188]; // one MPEG-TS null packet
            java.util.Arrays.fill(packet, (byte) 0xFF);
            packet[0] = 0x47; packet[1] = 0x1F; packet[2] = (byte) 0xFF; packet[3] = 0x10;
            return new Backend.Reply(200, "video/mp2t", packet);
        }
        return Backend.Reply.notFound();
    }
}
