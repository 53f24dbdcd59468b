// Part of the local replacement of the app's servers: the hourly and daily weather in forecast.io's shape.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * GET {base}/forecast/{key}/{lat},{lon}. Nothing here forecasts: every value is a plain function of
 * the position and the time (temperature from latitude, season and hour of day; cloud, wind and rain
 * from slow sine waves), in US units (F, mph, in/h). The time zone is the longitude's whole-hour
 * Etc/GMT zone. hourly starts at the current hour and runs 49 hours; daily has 8 days from today.
 */
public class Weather {
    /** The key the app puts in the URL. */
    private static final String KEY = "YOUR_FORECAST_API_KEY";
    private static final int HOURS = 49;
    private static final int DAYS = 8;

    void handle(HttpExchange ex) throws Exception {
        // Query parameters are never read, so units, exclude, lang and extend have no effect: the
        // reply is always in US units with both the 49-hour and the 8-day blocks, whereas the real
        // service honours them.
        String path = ex.getRequestURI().getPath().substring(Backend.path("url_weather_service").length());
        String[] parts = path.split("/");
        if (!"GET".equals(ex.getRequestMethod()) || parts.length != 4 || !parts[1].equals("forecast")) {
            error(ex, 404, "Not found");
            return;
        }
        if (!parts[2].equals(KEY)) {
            error(ex, 403, "permission denied");
            return;
        }
        // A third comma-separated value, which makes the real service answer a Time Machine
        // request for that moment, is ignored here, and the forecast from the current time comes
        // back instead.
        String[] position = parts[3].split(",");
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(position[0]);
            lon = Double.parseDouble(position[1]);
        } catch (RuntimeException e) {
            error(ex, 400, "The given location is invalid.");
            return;
        }
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
            error(ex, 400, "The given location is invalid.");
            return;
        }
        Backend.log("forecast for " + lat + "," + lon);
        Backend.sendJson(ex, 200, forecast(lat, lon, System.currentTimeMillis() / 1000));
    }

    private static void error(HttpExchange ex, int code, String text) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("error", text);
        Backend.log("forecast -> " + code + " " + text);
        Backend.sendJson(ex, code, o);
    }

    static JsonObject forecast(double lat, double lon, long now) {
        int zoneHours = (int) Math.round(lon / 15);
        ZoneOffset zone = ZoneOffset.ofHours(zoneHours);
        // The reply holds only the position, the zone, and the hourly and daily blocks; the real
        // service also sends currently, minutely and flags blocks by default.
        JsonObject result = new JsonObject();
        result.addProperty("latitude", lat);
        result.addProperty("longitude", lon);
        result.addProperty("timezone", zoneHours == 0 ? "Etc/GMT"
                : "Etc/GMT" + (zoneHours > 0 ? "-" : "+") + Math.abs(zoneHours));
        result.addProperty("offset", zoneHours);

        JsonArray hours = new JsonArray();
        long first = now - Math.floorMod(now, 3600L);
        for (int i = 0; i < HOURS; i++) {
            hours.add(hour(lat, lon, first + i * 3600L));
        }
        result.add("hourly", section(hours));

        JsonArray days = new JsonArray();
        LocalDate today = LocalDateTime.ofEpochSecond(now, 0, zone).toLocalDate();
        for (int i = 0; i < DAYS; i++) {
            days.add(day(lat, lon, today.plusDays(i).atStartOfDay().toEpochSecond(zone)));
        }
        result.add("daily", section(days));
        return result;
    }

    private static JsonObject section(JsonArray items) {
        JsonObject first = items.get(0).getAsJsonObject();
        JsonObject o = new JsonObject();
        // The block's summary and icon are copied from its first item, whereas the real service
        // words them for the whole block.
        o.addProperty("summary", first.get("summary").getAsString());
        o.addProperty("icon", first.get("icon").getAsString());
        o.add("data", items);
        return o;
    }

    // ---- the sky as a function of place and time ----

    /** Cloud cover 0..1, shared with the UV forecast's cloud correction. */
    static double cloudCover(double lat, double lon, long t) {
        double h = t / 3600.0;
        double v = 0.45 + 0.3 * Math.sin(h / 19.0 + lat * 0.21 + lon * 0.13)
                + 0.2 * Math.sin(h / 7.3 + lon * 0.37 - lat * 0.11)
                + 0.1 * Math.sin(h / 3.1 + lat * 0.53);
        return Math.max(0, Math.min(1, v));
    }

    /** Mean by latitude, a season that peaks late July in the north and late January in the south, warmest mid-afternoon. */
    static double temperatureF(double lat, double lon, long t, double cover) {
        LocalDateTime u = LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.UTC);
        double season = Math.cos(2 * Math.PI * (u.getDayOfYear() - 200) / 365.0) * Math.signum(lat);
        double solarHour = Math.floorMod(t, 86400L) / 3600.0 + lon / 15;
        double celsius = 27 - 0.0064 * lat * lat
                + 0.18 * Math.abs(lat) * season
                + 4 * (1 - 0.5 * cover) * Math.cos(2 * Math.PI * (solarHour - 15) / 24)
                - 2 * cover;
        return celsius * 9 / 5 + 32;
    }

    static double windMph(double lat, double lon, long t) {
        double h = t / 3600.0;
        return 3 + 9 * (0.5 + 0.5 * Math.sin(h / 13 + lat * 0.7 + lon * 0.3)) + 3 * Math.abs(Math.sin(h / 5.1 + lon));
    }

    static double windBearing(double lat, double lon, long t) {
        return Math.floorMod(Math.round(200 + 120 * Math.sin(t / 3600.0 / 29 + lon * 0.05) + lat), 360L);
    }

    /** Rain or snow only under heavy cloud, at most 0.04 in/h. */
    static double precipIntensity(double cover) {
        return cover > 0.8 ? (cover - 0.8) * 0.2 : 0;
    }

    static double precipProbability(double cover) {
        return Math.max(0, Math.min(1, (cover - 0.55) / 0.45));
    }

    private static String icon(double precip, double tempF, double wind, double cover, boolean day) {
        if (precip > 0) {
            return tempF <= 32 ? "snow" : "rain";
        } else if (wind > 14.5) {
            return "wind";
        } else if (cover > 0.8) {
            return "cloudy";
        } else if (cover > 0.35) {
            return day ? "partly-cloudy-day" : "partly-cloudy-night";
        }
        return day ? "clear-day" : "clear-night";
    }

    private static String summary(String icon) {
        switch (icon) {
            case "snow": return "Light Snow";
            case "rain": return "Light Rain";
            case "wind": return "Breezy";
            case "cloudy": return "Overcast";
            case "partly-cloudy-day":
            case "partly-cloudy-night": return "Partly Cloudy";
            default: return "Clear";
        }
    }

    private static JsonObject hour(double lat, double lon, long t) {
        double cover = cloudCover(lat, lon, t);
        double temp = temperatureF(lat, lon, t, cover);
        double wind = windMph(lat, lon, t);
        double humidity = 0.45 + 0.45 * cover;
        double precip = precipIntensity(cover);
        String icon = icon(precip, temp, wind, cover, UvForecast.cosZenith(lat, lon, t) > 0);
        double dayOfYear = LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.UTC).getDayOfYear();

        // No precipType is set even when precipIntensity is above zero, while the real service
        // adds rain or snow there.
        JsonObject o = new JsonObject();
        o.addProperty("time", t);
        o.addProperty("summary", summary(icon));
        o.addProperty("icon", icon);
        o.addProperty("precipIntensity", r(precip));
        o.addProperty("precipProbability", r(precipProbability(cover)));
        o.addProperty("temperature", r(temp));
        o.addProperty("apparentTemperature", r(temp < 50 ? temp - 0.3 * wind : temp));
        o.addProperty("dewPoint", r(temp - (1 - humidity) * 36));
        o.addProperty("humidity", r(humidity));
        o.addProperty("pressure", r(1013 + 12 * Math.sin(t / 86400.0 / 2.3 + lat * 0.05) - 10 * cover));
        o.addProperty("windSpeed", r(wind));
        o.addProperty("windBearing", windBearing(lat, lon, t));
        o.addProperty("cloudCover", r(cover));
        o.addProperty("visibility", r(precip > 0 ? 10 - 6 * cover : 10 - 2 * cover));
        o.addProperty("ozone", r(300 + 30 * Math.sin(2 * Math.PI * dayOfYear / 365 + lat * 0.02)));
        return o;
    }

    /** A day from its 24 hours, starting at local midnight. */
    private static JsonObject day(double lat, double lon, long midnight) {
        JsonObject[] hours = new JsonObject[24];
        JsonObject warmest = null;
        JsonObject coldest = null;
        JsonObject feelsWarmest = null;
        JsonObject feelsColdest = null;
        double precipSum = 0;
        double precipMax = 0;
        double probabilityMax = 0;
        for (int i = 0; i < 24; i++) {
            JsonObject h = hour(lat, lon, midnight + i * 3600L);
            hours[i] = h;
            warmest = pick(warmest, h, "temperature", true);
            coldest = pick(coldest, h, "temperature", false);
            feelsWarmest = pick(feelsWarmest, h, "apparentTemperature", true);
            feelsColdest = pick(feelsColdest, h, "apparentTemperature", false);
            precipSum += h.get("precipIntensity").getAsDouble();
            precipMax = Math.max(precipMax, h.get("precipIntensity").getAsDouble());
            probabilityMax = Math.max(probabilityMax, h.get("precipProbability").getAsDouble());
        }
        double cover = mean(hours, "cloudCover");
        String icon = icon(precipMax, warmest.get("temperature").getAsDouble(), mean(hours, "windSpeed"), cover, true);

        JsonObject o = new JsonObject();
        o.addProperty("time", midnight);
        o.addProperty("summary", summary(icon) + " during the day.");
        o.addProperty("icon", icon);
        long[] sun = UvForecast.sunriseSunset(lat, lon, midnight + 12 * 3600);
        if (sun != null) {
            o.addProperty("sunriseTime", sun[0]);
            o.addProperty("sunsetTime", sun[1]);
        }
        o.addProperty("moonPhase", r(Math.floorMod(midnight - 947182440L, 2551443L) / 2551443.0));
        o.addProperty("precipIntensity", r(precipSum / 24));
        o.addProperty("precipIntensityMax", r(precipMax));
        o.addProperty("precipProbability", r(probabilityMax));
        o.addProperty("temperatureMin", coldest.get("temperature").getAsDouble());
        o.addProperty("temperatureMinTime", coldest.get("time").getAsLong());
        o.addProperty("temperatureMax", warmest.get("temperature").getAsDouble());
        o.addProperty("temperatureMaxTime", warmest.get("time").getAsLong());
        o.addProperty("apparentTemperatureMin", feelsColdest.get("apparentTemperature").getAsDouble());
        o.addProperty("apparentTemperatureMinTime", feelsColdest.get("time").getAsLong());
        o.addProperty("apparentTemperatureMax", feelsWarmest.get("apparentTemperature").getAsDouble());
        o.addProperty("apparentTemperatureMaxTime", feelsWarmest.get("time").getAsLong());
        o.addProperty("dewPoint", r(mean(hours, "dewPoint")));
        o.addProperty("windSpeed", r(mean(hours, "windSpeed")));
        o.addProperty("windBearing", hours[12].get("windBearing").getAsDouble());
        o.addProperty("cloudCover", r(cover));
        o.addProperty("humidity", r(mean(hours, "humidity")));
        o.addProperty("pressure", r(mean(hours, "pressure")));
        o.addProperty("visibility", r(mean(hours, "visibility")));
        o.addProperty("ozone", r(mean(hours, "ozone")));
        return o;
    }

    private static JsonObject pick(JsonObject best, JsonObject h, String key, boolean highest) {
        if (best == null) {
            return h;
        }
        double a = h.get(key).getAsDouble();
        double b = best.get(key).getAsDouble();
        return (highest ? a > b : a < b) ? h : best;
    }

    private static double mean(JsonObject[] hours, String key) {
        double sum = 0;
        for (JsonObject h : hours) {
            sum += h.get(key).getAsDouble();
        }
        return sum / hours.length;
    }

    private static double r(double x) {
        return UvForecast.round2(x);
    }
}
