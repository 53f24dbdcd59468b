// Part of the local replacement of the app's servers: place autocomplete and details over a small city list.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * {base}/maps/api/place/autocomplete/json?input=..&types=(cities)&key=.. and
 * {base}/maps/api/place/details/json?placeid=..&key=.., answered in the Places API's shape from
 * data/cities.csv. A city matches when its name, or a word of "name, country", starts with the
 * input, ignoring case and accents.
 */
public class Places {
    private static final int MAX_PREDICTIONS = 5;

    static class City {
        String name;
        String country;
        double lat;
        double lon;
        String id;

        String description() {
            return name + ", " + country;
        }
    }

    private final List<City> cities = new ArrayList<>();

    Places() throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(Backend.file("cities.csv")), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            if (f.length != 4) {
                continue;
            }
            City c = new City();
            c.name = f[0].trim();
            c.country = f[1].trim();
            c.lat = Double.parseDouble(f[2].trim());
            c.lon = Double.parseDouble(f[3].trim());
            // Google's place_id is an opaque token, but here it is a slug of the lower-cased,
            // accent-free "name, country", so "Zürich, Switzerland" gives "zurich-switzerland".
            c.id = plain(c.description()).replaceAll("[^a-z0-9]+", "-");
            cities.add(c);
        }
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(Backend.path("url_places_service").length());
        Map<String, String> q = Backend.query(ex);
        JsonObject result;
        if (path.equals("/maps/api/place/autocomplete/json")) {
            result = autocomplete(q);
        } else if (path.equals("/maps/api/place/details/json")) {
            result = details(q);
        } else {
            Backend.send(ex, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Backend.log("places " + path.substring(path.lastIndexOf("place/") + 6) + " -> " + result.get("status").getAsString());
        Backend.sendJson(ex, 200, result);
    }

    private JsonObject autocomplete(Map<String, String> q) {
        JsonObject result = new JsonObject();
        JsonArray predictions = new JsonArray();
        result.add("predictions", predictions);
        if (!Backend.cfg("google_places_key").equals(q.get("key"))) {
            return denied(result);
        }
        String input = plain(q.getOrDefault("input", "")).trim();
        if (input.isEmpty()) {
            result.addProperty("status", "INVALID_REQUEST");
            return result;
        }
        // The types parameter is never read, and each prediction carries only description,
        // place_id and types, while Google's predictions also carry terms, matched_substrings and
        // structured_formatting.
        for (City c : cities) {
            if (predictions.size() < MAX_PREDICTIONS && matches(c, input)) {
                JsonObject p = new JsonObject();
                p.addProperty("description", c.description());
                p.addProperty("place_id", c.id);
                JsonArray types = new JsonArray();
                types.add("locality");
                types.add("political");
                p.add("types", types);
                predictions.add(p);
            }
        }
        result.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        return result;
    }

    private JsonObject details(Map<String, String> q) {
        JsonObject result = new JsonObject();
        if (!Backend.cfg("google_places_key").equals(q.get("key"))) {
            return denied(result);
        }
        // A request without placeid falls through to NOT_FOUND here, where Google answers a
        // request missing a required parameter with INVALID_REQUEST.
        for (City c : cities) {
            if (c.id.equals(q.get("placeid"))) {
                JsonObject location = new JsonObject();
                location.addProperty("lat", c.lat);
                location.addProperty("lng", c.lon);
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                JsonObject place = new JsonObject();
                place.addProperty("place_id", c.id);
                place.addProperty("name", c.name);
                place.addProperty("formatted_address", c.description());
                place.add("geometry", geometry);
                result.add("result", place);
                result.addProperty("status", "OK");
                return result;
            }
        }
        result.addProperty("status", "NOT_FOUND");
        return result;
    }

    private static boolean matches(City c, String input) {
        String text = plain(c.description());
        if (text.startsWith(input)) {
            return true;
        }
        for (String word : text.split("[ ,]+")) {
            if (word.startsWith(input)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject denied(JsonObject result) {
        result.addProperty("status", "REQUEST_DENIED");
        result.addProperty("error_message", "The provided API key is invalid.");
        return result;
    }

    /** Lower case without accents, so "tromso" finds Tromsø and "zurich" finds Zürich. */
    static String plain(String s) {
        String decomposed = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return decomposed.replace("ø", "o").replace("æ", "ae");
    }
}
