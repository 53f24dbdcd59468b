// Part of the local replacement of the app's servers: the six-day UV forecast, computed from the sun's position.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Clear-sky UV index from the solar elevation (UVI = 12.5 * cos(zenith)^2.42), and a cloud-corrected
 * index that scales it by the cloud cover of {@link Weather#cloudCover}. Six days from the asked
 * date, 24 hourly and 96 quarter-hour values each.
 *
 * The app looks values up by the device's local hour, so the times are the device's local time
 * (its offset from UTC is read off localtime_from_app) when the device's clock is within three
 * hours of the place's solar time, which is the case when the device is at or near the place.
 * For a place far away they are the place's own time (its longitude in whole hours), so the peak
 * stays near midday.
 */
public class UvForecast {
    private static final int DAYS = 6;

    void handle(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) {
            Backend.send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        JsonObject body = Backend.readJson(ex);
        JsonObject result;
        try {
            if (body == null) {
                throw new UserService.Refused(400, "The request is not a JSON object.");
            }
            result = forecast(new UserService.Request(body));
        } catch (UserService.Refused r) {
            result = new JsonObject();
            result.addProperty("statusCode", r.code);
            result.addProperty("statusText", r.getMessage());
        }
        Backend.log("uvdata2 -> " + result.get("statusCode") + " " + result.get("statusText").getAsString());
        JsonObject wrapper = new JsonObject();
        wrapper.add("uvdata2Result", result);
        Backend.sendJson(ex, 200, wrapper);
    }

    private JsonObject forecast(UserService.Request r) throws UserService.Refused {
        String localTime = r.s("localtime_from_app");
        String toSign = "longitude:" + r.s("longitude") + ",latitude:" + r.s("latitude") + ",day:" + r.s("day")
                + ",month:" + r.s("month") + ",year:" + r.s("year") + ",localtime_from_app:" + localTime
                + ",app_id:" + r.s("app_id") + ",secret:" + Backend.cfg("uv_data_secret");
        if (!Backend.signed(r.s("signature"), toSign)) {
            throw new UserService.Refused(401, "The request's signature is not valid.");
        }
        double lat = r.d("latitude");
        double lon = r.d("longitude");
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) {
            throw new UserService.Refused(400, "The position is not on Earth.");
        }
        LocalDate date;
        try {
            date = LocalDate.of(r.i("year"), r.i("month"), r.i("day"));
        } catch (DateTimeException e) {
            throw new UserService.Refused(400, "The date is not valid.");
        }
        LocalDateTime deviceNow = Backend.parseDateTime(localTime);
        if (deviceNow == null) {
            throw new UserService.Refused(400, "localtime_from_app must be yyyy-MM-dd HH:mm:ss.");
        }
        LocalDateTime now = Backend.nowUtc();
        long deviceOffset = Math.round(Duration.between(now, deviceNow).toMinutes() / 15.0) * 15;
        deviceOffset = Math.max(-12 * 60, Math.min(14 * 60, deviceOffset));
        double placeOffset = lon / 15 * 60;
        long offset = Math.abs(deviceOffset - placeOffset) <= 3 * 60 ? deviceOffset : Math.round(lon / 15) * 60;
        LocalDateTime created = deviceNow.isAfter(now) ? deviceNow : now;

        JsonArray info = new JsonArray();
        for (int i = 0; i < DAYS; i++) {
            info.add(day(lat, lon, date.plusDays(i), offset, created));
        }
        JsonObject result = new JsonObject();
        result.addProperty("statusCode", 200);
        result.addProperty("statusText", "OK");
        result.add("info", info);
        return result;
    }

    /** One day: times are minutes after local midnight, local = UTC + offset minutes. */
    private JsonObject day(double lat, double lon, LocalDate date, long offset, LocalDateTime created) {
        long midnight = date.atStartOfDay().toEpochSecond(ZoneOffset.UTC) - offset * 60;
        JsonArray hourly = new JsonArray();
        double max = 0;
        for (int h = 0; h < 24; h++) {
            JsonObject v = value(lat, lon, midnight, h * 60);
            max = Math.max(max, v.get("uv_clear_sky").getAsDouble());
            hourly.add(v);
        }
        long noon = (solarNoon(lon, midnight + 12 * 3600) - midnight) / 60;
        if (max == 0) {
            // Polar night: no sun all day. The app's graph needs a positive peak, so the hour
            // nearest solar noon gets the smallest value there is.
            JsonObject peak = hourly.get((int) Math.max(6, Math.min(16, Math.round(noon / 60.0)))).getAsJsonObject();
            peak.addProperty("uv_clear_sky", 0.01);
        }
        JsonArray quarter = new JsonArray();
        for (int m = 0; m < 24 * 60; m += 15) {
            quarter.add(value(lat, lon, midnight, m));
        }
        LocalDateTime createdLocal = Backend.nowUtc().plusMinutes(offset);
        LocalDateTime nextCloud = createdLocal.withMinute(0).withSecond(0).plusHours(1);
        LocalDateTime nextSky = createdLocal.withMinute(0).withSecond(0).plusHours(3 - createdLocal.getHour() % 3);

        JsonObject day = new JsonObject();
        day.addProperty("LocationCity", "");
        day.addProperty("LocationCountry", "");
        day.addProperty("date", date.toString());
        day.addProperty("expected_cloud_update", String.format("%02d:00", nextCloud.getHour()));
        day.addProperty("expected_sky_update", String.format("%02d:00", nextSky.getHour()));
        day.addProperty("inputfile_UV_created_localTime", Backend.format(created));
        day.addProperty("localNoonTime_LocalTime", Backend.format(date.atStartOfDay().plusMinutes(noon)));
        day.add("data", hourly);
        day.add("data15", quarter);
        return day;
    }

    private static JsonObject value(double lat, double lon, long midnight, int minutes) {
        long t = midnight + minutes * 60L;
        double clear = clearSky(cosZenith(lat, lon, t));
        double cloud = clear * (1 - 0.6 * Weather.cloudCover(lat, lon, t));
        String time = String.format("%d:%02d", minutes / 60, minutes % 60);
        JsonObject v = new JsonObject();
        v.addProperty("dmi_time", time);
        v.addProperty("localtime", time);
        v.addProperty("uv_clear_sky", round2(clear));
        v.addProperty("uv_cloud_corrected", round2(cloud));
        return v;
    }

    static double clearSky(double cosZenith) {
        return cosZenith <= 0 ? 0 : 12.5 * Math.pow(cosZenith, 2.42);
    }

    static double round2(double x) {
        return Math.round(x * 100) / 100.0;
    }

    // ---- the sun (NOAA's approximation by fractional year) ----

    /** Fractional year in radians at epoch second t. */
    private static double gamma(long t) {
        LocalDateTime u = LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.UTC);
        double hour = u.getHour() + u.getMinute() / 60.0 + u.getSecond() / 3600.0;
        return 2 * Math.PI / 365 * (u.getDayOfYear() - 1 + (hour - 12) / 24);
    }

    /** Equation of time in minutes. */
    private static double equationOfTime(double g) {
        return 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
    }

    /** Solar declination in radians. */
    private static double declination(double g) {
        return 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
    }

    /** Cosine of the solar zenith angle (= sine of the elevation) at epoch second t. */
    static double cosZenith(double lat, double lon, long t) {
        double g = gamma(t);
        double utcMinutes = Math.floorMod(t, 86400L) / 60.0;
        double trueSolarMinutes = utcMinutes + equationOfTime(g) + 4 * lon;
        double hourAngle = Math.toRadians(trueSolarMinutes / 4 - 180);
        double phi = Math.toRadians(lat);
        double d = declination(g);
        return Math.sin(phi) * Math.sin(d) + Math.cos(phi) * Math.cos(d) * Math.cos(hourAngle);
    }

    /** The solar noon nearest epoch second t, as an epoch second. */
    static long solarNoon(double lon, long t) {
        long noon = t - Math.floorMod(t, 86400L) + Math.round((720 - 4 * lon - equationOfTime(gamma(t))) * 60);
        if (noon - t > 43200) {
            noon -= 86400;
        } else if (t - noon > 43200) {
            noon += 86400;
        }
        return noon;
    }

    /**
     * Sunrise and sunset around the solar noon nearest t, as epoch seconds, or null when the sun
     * stays up or down all day.
     */
    static long[] sunriseSunset(double lat, double lon, long t) {
        long noon = solarNoon(lon, t);
        double phi = Math.toRadians(lat);
        double d = declination(gamma(noon));
        double cosH = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(d)) - Math.tan(phi) * Math.tan(d);
        if (Math.abs(cosH) > 1) {
            return null;
        }
        long half = Math.round(4 * Math.toDegrees(Math.acos(cosH)) * 60);
        return new long[] {noon - half, noon + half};
    }
}
