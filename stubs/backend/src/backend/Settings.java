// Part of the local replacement of the app's servers: GetSystemSettings and the firmware file.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The factor tables and key/value settings come from data/system-settings.json, read on every
 * request. The firmware file is a DFU zip made at start.
 */
public class Settings {
    private static final String FILE = Backend.file("system-settings.json");

    static class Factor {
        int Type;
        double Factor;
    }

    static class DailyMax {
        double MaxDose;
        int SkinType;
        int AgeType;
    }

    static class KeyValue {
        String Key;
        String Value;
        int Type;
    }

    /** The GetSystemSettingsResult object. */
    static class Tables {
        int StatusCode = 200;
        String StatusText = "OK";
        List<Factor> ReflectionFactors = new ArrayList<>();
        List<Factor> TanLevels = new ArrayList<>();
        List<DailyMax> DailyMaxs = new ArrayList<>();
        List<Factor> DiffuseFactors = new ArrayList<>();
        List<Factor> SensitivityFactors = new ArrayList<>();
        List<KeyValue> Settings = new ArrayList<>();
    }

    private final byte[] firmware;

    Settings() throws IOException {
        load();
        firmware = firmwareZip();
    }

    void handle(HttpExchange ex) throws IOException {
        JsonObject body = Backend.readJson(ex);
        Object result;
        if (body == null || !body.has("key") || !body.has("app_id")) {
            result = UserService.status(400, "The request needs key, app_version and app_id.");
        } else if (!body.get("key").getAsString().equals(Backend.cfg("dorsalor_user_service_key"))) {
            result = UserService.status(401, "Unknown key.");
        } else if (!body.get("app_id").getAsString().equals(Backend.cfg("app_id"))) {
            result = UserService.status(404, "Unknown app.");
        } else {
            result = load();
        }
        Backend.log("GetSystemSettings -> " + (result instanceof Tables ? "200 tables" : result));
        JsonObject wrapper = new JsonObject();
        wrapper.add("GetSystemSettingsResult", Backend.GSON.toJsonTree(result));
        Backend.sendJson(ex, 200, wrapper);
    }

    void handleFirmware(HttpExchange ex) throws IOException {
        Backend.log("firmware file sent, " + firmware.length + " bytes");
        Backend.send(ex, 200, "application/zip", firmware);
    }

    /** Reads the tables and checks that every row the app's UV rules look up is there and positive. */
    static Tables load() throws IOException {
        Tables t;
        try (Reader in = Files.newBufferedReader(Paths.get(FILE), StandardCharsets.UTF_8)) {
            t = Backend.GSON.fromJson(in, Tables.class);
        }
        for (int skin = 1; skin <= 6; skin++) {
            for (int age = 0; age <= 2; age++) {
                boolean found = false;
                for (DailyMax d : t.DailyMaxs) {
                    found |= d.SkinType == skin && d.AgeType == age && d.MaxDose > 0;
                }
                require(found, "DailyMaxs has no positive MaxDose for skin type " + skin + ", age type " + age);
            }
        }
        requireTypes(t.TanLevels, 0, 2, "TanLevels");
        requireTypes(t.SensitivityFactors, -4, 4, "SensitivityFactors");
        requireTypes(t.ReflectionFactors, 0, 3, "ReflectionFactors");
        requireTypes(t.DiffuseFactors, 0, 3, "DiffuseFactors");
        for (KeyValue kv : t.Settings) {
            require(kv.Key != null && kv.Value != null, "Settings has a row without Key or Value");
        }
        return t;
    }

    private static void requireTypes(List<Factor> table, int from, int to, String name) {
        for (int type = from; type <= to; type++) {
            boolean found = false;
            for (Factor f : table) {
                found |= f.Type == type && f.Factor > 0;
            }
            require(found, name + " has no positive Factor for type " + type);
        }
    }

    private static void require(boolean ok, String problem) {
        if (!ok) {
            throw new IllegalStateException(FILE + ": " + problem);
        }
    }

    /** A Nordic DFU package: manifest.json naming an application image and its init packet. */
    private static byte[] firmwareZip() throws IOException {
        // The application image is 1024 bytes of repeated ASCII text rather than runnable
        // firmware; only the package layout and the image's CRC in the init packet follow the
        // Nordic DFU format.
        byte[] bin = new byte[1024];
        byte[] text = "SunSense placeholder application image\n".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bin.length; i++) {
            bin[i] = text[i % text.length];
        }
        int crc = crc16(bin);
        // Legacy init packet: device type, device revision, application version, one allowed
        // SoftDevice (0xFFFE = any), then the image's CRC-16, all little-endian.
        byte[] dat = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
                1, 0, (byte) 0xfe, (byte) 0xff, (byte) crc, (byte) (crc >> 8)};
        String manifest = "{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            add(zip, "manifest.json", manifest.getBytes(StandardCharsets.US_ASCII));
            add(zip, "application.bin", bin);
            add(zip, "application.dat", dat);
        }
        return out.toByteArray();
    }

    private static void add(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** CRC-16/CCITT-FALSE, the checksum Nordic's init packet carries. */
    private static int crc16(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        return crc;
    }
}
