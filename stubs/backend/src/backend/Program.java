// Part of the local replacement of the app's servers: the sponsor program content and its media.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

/**
 * Serves data/program/content.json (pages, buttons, menu, videos, ads and the media list) with the
 * files of data/program/media/. LastModified is the newest modification time of those files:
 * StatusCode 2 with the content when the client's lastModified differs from it, 3 when it is the
 * same. A refused request answers StatusCode 0, which the app treats as an error.
 */
public class Program {
    private static final File CONTENT = new File(Backend.file("program/content.json"));
    private static final File MEDIA = new File(Backend.file("program/media"));
    private static final String MEDIA_PATH = "/Program/Media/";

    Program() throws IOException {
        content();
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(Backend.path("url_dorsalor_sponsor_service").length());
        if (!"GET".equals(ex.getRequestMethod())) {
            Backend.send(ex, 405, "text/plain", "GET only".getBytes(StandardCharsets.US_ASCII));
        } else if (path.equals("/Program/GetProgramContent")) {
            JsonObject result = programContent(Backend.query(ex));
            Backend.log("GetProgramContent -> " + result.get("StatusCode") + " " + result.get("StatusText").getAsString());
            Backend.sendJson(ex, 200, result);
        } else if (path.startsWith(MEDIA_PATH) && media(path.substring(MEDIA_PATH.length())) != null) {
            File f = media(path.substring(MEDIA_PATH.length()));
            Backend.send(ex, 200, f.getName().endsWith(".png") ? "image/png" : "application/octet-stream",
                    Files.readAllBytes(f.toPath()));
        } else {
            Backend.send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject programContent(Map<String, String> q) throws IOException {
        String token = q.getOrDefault("token", "");
        String whiteLabelId = q.getOrDefault("whiteLabelId", "");
        String programId = q.getOrDefault("programId", "");
        String language = q.getOrDefault("language", "");
        String lastModified = q.getOrDefault("lastModified", "");
        String toSign = "token:" + token + ",whiteLabelId:" + whiteLabelId + ",programId:" + programId
                + ",language:" + language + ",lastModified:" + lastModified
                + ",secret:" + Backend.cfg("sponsor_data_secret");
        if (!Backend.signed(q.get("signature"), toSign)) {
            return refused("The request's signature is not valid.");
        }
        if (!whiteLabelId.equals(Backend.cfg("white_label_uuid").toLowerCase())) {
            return refused("Unknown white label " + whiteLabelId + ".");
        }
        String ourProgramId = Backend.cfg("program_id").toLowerCase();
        if (!programId.equals(ourProgramId)) {
            return refused("Unknown program " + programId + ".");
        }
        String version = version();
        JsonObject result;
        if (lastModified.equals(version)) {
            result = new JsonObject();
            result.addProperty("StatusCode", 3);
            result.addProperty("StatusText", "Not modified");
        } else {
            result = content();
            result.addProperty("StatusCode", 2);
            result.addProperty("StatusText", "OK");
        }
        result.addProperty("ProgramId", ourProgramId);
        result.addProperty("LastModified", version);
        return result;
    }

    /** The content file with each media entry's MediaUrl and Modified filled in. */
    private static JsonObject content() throws IOException {
        JsonObject content = new JsonParser().parse(
                new String(Files.readAllBytes(CONTENT.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        if (content.has("Media")) {
            for (JsonElement e : content.getAsJsonArray("Media")) {
                JsonObject m = e.getAsJsonObject();
                String name = m.get("MediaName").getAsString();
                File f = media(name);
                if (f == null) {
                    throw new IOException(CONTENT + " names media " + name + ", which is not in " + MEDIA);
                }
                m.addProperty("MediaUrl", MEDIA_PATH + name);
                m.addProperty("Modified", stamp(f.lastModified()));
            }
        }
        return content;
    }

    private static String version() {
        long newest = CONTENT.lastModified();
        File[] files = MEDIA.listFiles();
        if (files != null) {
            for (File f : files) {
                newest = Math.max(newest, f.lastModified());
            }
        }
        return stamp(newest);
    }

    /** A file in the media folder with this plain name, or null. */
    private static File media(String name) {
        if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".")) {
            return null;
        }
        File f = new File(MEDIA, name);
        return f.isFile() ? f : null;
    }

    private static String stamp(long millis) {
        return Backend.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    private static JsonObject refused(String text) {
        JsonObject result = new JsonObject();
        result.addProperty("StatusCode", 0);
        result.addProperty("StatusText", text);
        return result;
    }
}
