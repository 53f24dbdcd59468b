package com.dallero.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts the app as Android does and takes the user's actions from a steps file (README: the
 * start command). For each screen it prints the activity shown and its visible texts and saves
 * a PNG of it under target/screens/. Steps, one per line (# starts a comment):
 * wait SECONDS | until ACTIVITY [SECONDS] | grant | deny | click ID | tap ID X Y | swipe ID left|right |
 * drag ID X1 Y1 X2 Y2 | type ID TEXT | row ID POSITION | dialog BUTTON TEXT | back | camera | nocamera |
 * location LATITUDE LONGITUDE | screen [NAME] | menu ITEM TEXT | relaunch | deleted-elsewhere EMAIL PASSWORD | rowclick LIST POSITION |
 * home | alarm CATEGORY-OR-CLASS | alarms CATEGORY | notification TEXT | notifications
 * With -Dlog=true the app's log is printed too.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    private Host host;
    private int shots;
    private Activity shown;

    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps");
        if (steps == null) {
            throw new IllegalArgumentException("give the steps file with -Dsteps=FILE");
        }
        List<String> lines = Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8);
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        host = Host.launch();
        show(null);
        for (String line : lines) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
            switch (words[0]) {
                case "wait": host.settle((long) (Double.parseDouble(words[1]) * 1000)); break;
                case "until": host.until(activityClass(words[1]), words.length > 2 ? (long) (Double.parseDouble(words[2]) * 1000) : 20000); break;
                case "grant": host.answerPermission(true); break;
                case "deny": host.answerPermission(false); break;
                case "click": host.click(words[1]); break;
                case "tap": host.tap(words[1], Float.parseFloat(words[2].split("\\s+")[0]), Float.parseFloat(words[2].split("\\s+")[1])); break;
                case "swipe": host.swipe(words[1], words[2].equals("left")); break;
                case "type": host.type(words[1], words.length > 2 ? words[2] : ""); break;
                case "row": host.row(words[1], Integer.parseInt(words[2])); break;
                case "dialog": host.dialog(rest); break;
                case "back": host.back(); break;
                case "camera": host.answerCamera(true); break;
                case "nocamera": host.answerCamera(false); break;
                case "location": host.setLocation(Double.parseDouble(words[1]), Double.parseDouble(words[2])); break;
                case "rowclick": host.clickInRow(words[1], Integer.parseInt(words[2])); break;
                case "drag": { String[] f = words[2].split("\\s+"); host.drag(words[1], Float.parseFloat(f[0]), Float.parseFloat(f[1]), Float.parseFloat(f[2]), Float.parseFloat(f[3])); break; }
                case "screen": show(words.length > 1 ? words[1] : "screen"); continue;
                case "relaunch": host.relaunch(); break;
                case "menu": host.menu(rest); break;
                case "deleted-elsewhere": Flows.deleteAccountElsewhere(host, words[1], words[2]); break;
                case "home": host.pressHome(); break;
                case "alarm": System.out.println(host.fireAlarm(words[1]) ? "  the alarm went off" : "  no such alarm is set"); break;
                case "alarms": System.out.println("  alarms at " + host.alarmTimes(words[1]).stream().map(t -> new java.text.SimpleDateFormat("HH:mm").format(t)).collect(java.util.stream.Collectors.toList())); continue;
                case "notification": host.tapNotification(rest); break;
                case "notifications": System.out.println("  notifications " + host.notifications()); continue;
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
            if (host.top() != shown) {
                show(null);
            }
        }
        show("end");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName("com.dallero.activities." + name);
    }

    private void show(String name) throws Exception {
        shown = host.top();
        System.out.println(host.describe());
        if (shown != null) {
            String file = String.format("%02d-%s.png", ++shots, name != null ? name : shown.getClass().getSimpleName());
            System.out.println("  saved " + host.screenshot(new File("target/screens", file)));
        }
    }
}
