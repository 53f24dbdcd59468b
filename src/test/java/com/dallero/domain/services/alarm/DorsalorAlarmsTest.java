/*
 * Checks how DorsalorAlarms schedules, fires and cancels its alarms, both through the screens and
 * through direct calls. Several tests fix the clock with Host.setClock before the host starts, so
 * "today" and the 07:00–19:59 window are predictable. Expected alarm times are built with two
 * helpers. today makes a time on the current day, and at makes a time from a day string such as
 * the one Utils.getTomorrow returns. Alarms are looked up by tag through the host. The tests show
 * that coin alarms depend on the chosen sunscreen and device. Dose alerts fire at 75% and 95% of
 * the limit at most once a day each. The daily reminder is kept at 08:00, and interval alarms
 * follow the planned hours.
 */
package com.dallero.domain.services.alarm;

import android.widget.TextView;

import com.dallero.GlobalConstants;
import com.dallero.activities.CoinActivity;
import com.dallero.activities.DoseAlertActivity;
import com.dallero.activities.EditUserActivity;
import com.dallero.activities.SettingsActivity;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.data.repository.IntervalRepository;
import com.dallero.data.repository.UvRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.Utils;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class DorsalorAlarmsTest {
    /**
     * Tolerance for comparing alarm times: one minute in milliseconds.
     */
    private static final long MINUTE = 60000;

    /**
     * Builds today's date at the given hour and minute in the default time zone, with seconds and
     * milliseconds zeroed so alarm times compare exactly; for example, today(7, 0) is this morning
     * at 07:00:00.000.
     */
    private static long today(int hour, int minute) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, hour);
        day.set(Calendar.MINUTE, minute);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    /**
     * Picks a sunscreen in the SPF grid by its position and confirms it; in these tests row 2 is
     * SPF 15 and row 6 is SPF 50.
     */
    private static void chooseSpf(Host host, int row) {
        host.click("button_spf");
        host.row("grid_spf", row);
        host.click("button_ok");
    }

    @Test
    public void sunSenseOneAlarmsAt90And100PercentOfTheDoseAndReapplyRemindersWithinTheDay() {
        // On the equator at seven in the morning, local time being the sun's time.
        int offset = Host.setClock(7, 0);
        Host host = Flows.startScreen();
        // A longitude of the clock offset divided by four places noon at 12:00 on the clock, since
        // the sun crosses one degree of longitude every four minutes.
        host.setLocation(0.5, offset / 4.0);
        Flows.signUpWithOne(host, "one-" + System.nanoTime() + "@example.com", "Di", 4, true);

        // SPF 15: her limit (6.5 SED x 15 x 0.25) is reached late in the morning, from 07:00.
        chooseSpf(host, 2);
        List<Long> dose = host.alarmTimes("COIN_CLASSIC_ALARM");
        assertEquals(2, dose.size());
        // The first alarm must come at 90% of the time from 07:00 to the second, within a minute;
        // for example, a 100% alarm at 11:00 is 240 minutes away, so the 90% alarm is expected at
        // 10:36.
        assertEquals(0.9 * (dose.get(1) - today(7, 0)), dose.get(0) - today(7, 0), MINUTE);
        assertTrue(dose.get(1) < today(20, 0));
        // Firing the coin alarm must post the check-your-display notification.
        assertTrue(host.fireAlarm("COIN_CLASSIC_ALARM"));
        assertTrue(host.notifications().contains("Please check your UV-dose on your unit display. Adjust your sun watch if necessary."));

        // SPF 50: the limit is not reached today, so the 100% alarm is cancelled; reapply every two hours.
        chooseSpf(host, 6);
        assertEquals(Collections.emptyList(), host.alarmTimes("COIN_CLASSIC_ALARM"));
        List<Long> reapply = host.alarmTimes("SUNSCREEN_ALERT");
        assertFalse(reapply.isEmpty());
        for (int i = 0; i < reapply.size(); i++) {
            // Reapply reminders start at 09:00 and follow every two hours, at 09:00, 11:00, 13:00
            // and so on, with no gaps.
            assertEquals(today(9 + 2 * i, 0), (long) reapply.get(i));
        }
        assertTrue(reapply.get(reapply.size() - 1) < today(20, 0));

        // No device any more: every coin alarm is cancelled.
        host.tap("layout_users", 0.5f, 0.3f);
        host.until(EditUserActivity.class, 5000);
        host.click("button_none");
        host.click("button_save");
        host.until(CoinActivity.class, 10000);
        assertEquals(Collections.emptyList(), host.alarmTimes("COIN_CLASSIC_ALARM"));
        assertEquals(Collections.emptyList(), host.alarmTimes("SUNSCREEN_ALERT"));
    }

    @Test
    public void coinAlarmsAreSetOnlyAheadAndFrom0700To1959AndApartFromSunscreenAlerts() {
        // At 06:30, 06:00 is already past, 06:59 falls before the window, and 20:00 falls after
        // it.
        Host.setClock(6, 30);
        Host host = Host.launch();
        long[] times = {today(6, 0), today(6, 59), today(7, 0), today(19, 59), today(20, 0)};
        for (int i = 0; i < times.length; i++) {
            // Coin alarms get indexes 100 to 104 and sunscreen alarms 0 to 4, so the two kinds
            // never share an index here.
            DorsalorAlarms.setupCoinClassicAlarm(host.app, times[i], "Check your unit", 100 + i);
            DorsalorAlarms.setupSunscreenAlarm(host.app, times[i], false, null, i, "COIN_CLASSIC_PROTECTION");
        }
        // Only 07:00 and 19:59 are both ahead of the clock and inside the window, for either kind
        // of alarm.
        List<Long> kept = Arrays.asList(today(7, 0), today(19, 59));
        assertEquals(kept, host.alarmTimes("COIN_CLASSIC_ALARM"));
        assertEquals(kept, host.alarmTimes("SUNSCREEN_ALERT"));

        // A sunscreen alert with a coin classic alert's index is an alarm of its own, and
        // clearing the sunscreen alerts leaves the coin classic ones.
        DorsalorAlarms.setupSunscreenAlarm(host.app, today(12, 0), false, null, 2, "SUNSCREEN_ALERT");
        assertEquals(Arrays.asList(today(7, 0), today(12, 0), today(19, 59)), host.alarmTimes("SUNSCREEN_ALERT"));
        DorsalorAlarms.deleteNotificationsByType(host.app, GlobalConstants.NOTIFICATION_SUNSCREEN);
        // Both COIN_CLASSIC_PROTECTION and SUNSCREEN_ALERT alarms show under this tag, and only
        // the SUNSCREEN_ALERT one at 12:00 is deleted.
        assertEquals(kept, host.alarmTimes("SUNSCREEN_ALERT"));
    }

    @Test
    public void doseAlertsAbove75And95PercentOfTheLimitAtMostOnceADayEach() {
        Host.setClock(12, 0);
        Host host = Flows.startScreen();
        UserData eve = new UserData();
        eve.Name = "Eve";
        eve.UserUuid = "eve-" + System.nanoTime();
        eve.SkinTypeDecimal = 3;
        eve.YearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - 34;
        UserData finn = new UserData();
        finn.Name = "Finn";
        finn.UserUuid = "finn-" + System.nanoTime();
        finn.SkinTypeDecimal = 3;
        finn.YearOfBirth = eve.YearOfBirth;
        // Eve has no sunscreen: her limit is 4.48 SED. Finn has SPF 20, applied at a quarter: 22.4 SED.
        Object[][] checks = {{eve, 3.35f}, {eve, 3.40f}, {eve, 3.45f}, {eve, 4.30f}, {eve, 4.40f},
                {finn, 16.7f}, {finn, 21.5f}, {finn, 17.0f}};
        String[] shown = new String[checks.length];
        for (int i = 0; i < checks.length; i++) {
            UserData user = (UserData) checks[i][0];
            // The fourth argument is 1 for Eve and 20 for Finn, matching the comment's SPFs.
            DorsalorAlarms.checkIfDoseExceeded(host.app, (Float) checks[i][1], user, user == eve ? 1 : 20, user == eve, false);
            // The alert is an activity, so it is read and closed before the next check, or the
            // next check would find it still on top.
            host.settle(100);
            if (host.top() instanceof DoseAlertActivity) {
                shown[i] = ((TextView) host.view("text_dose_alert")).getText().toString();
                host.back();
            }
        }
        assertArrayEquals(new String[] {null, "Eve you have received 75% of your daily dose.", null,
                "Eve received 95% of your daily dose, please seek shade.", null,
                null, "Finn received 95% of your daily dose, please seek shade.", null}, shown);
    }

    private static Host signedUpInLagos() {
        Host host = Flows.startScreen();
        // The location is set before sign-up so the account's place and UV data come from here.
        host.setLocation(6.5244, 3.3792); // strong sun all year, so a sunscreen is always needed
        Flows.signUp(host, "alarms-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        return host;
    }

    private static long at(String day, String time) {
        // Seconds are appended as ":00" to fit the format the parser expects.
        return Utils.parseToCalendarWithTime(day + " " + time + ":00").getTimeInMillis();
    }

    @Test
    public void dailyReminderAtEightPostsTheDaysHighestUv() {
        Host host = signedUpInLagos();
        host.menu(host.app.getString(R.string.menu_item_settings));
        host.until(SettingsActivity.class, 5000);

        Calendar now = Calendar.getInstance();
        // The next 08:00 is tomorrow once the clock has reached 08:00 today; for example, at 14:00
        // the expected alarm is tomorrow at 08:00.
        String day = now.get(Calendar.HOUR_OF_DAY) >= 8 ? Utils.getTomorrow() : Utils.getCurrentDate();
        assertEquals(Arrays.asList(at(day, "08:00")), host.alarmTimes("DAILY"));
        host.fireAlarm(host.alarm("DAILY"));
        host.settle(2000);

        double max = 0;
        for (UVData uv : new UvRepository(host.app).getUVDataInfo().Data) {
            max = Math.max(max, uv.UvCloudCorrected);
        }
        // The text is matched as a prefix because the place name follows "in ", and the UV value
        // is the day's highest cloud-corrected value with two decimals.
        String text = "The highest UV index today is " + String.format("%.2f", max) + " in ";
        assertTrue(host.notifications().stream().anyMatch(posted -> posted.startsWith(text)));
        // After firing, exactly one daily alarm remains, at the same time as before.
        assertEquals(Arrays.asList(at(day, "08:00")), host.alarmTimes("DAILY"));
    }

    @Test
    public void alarmsAroundTheIntervalsAreTimedRecordedAndCancelled() {
        Host host = signedUpInLagos();
        // Tomorrow's plan keeps every expected alarm ahead of the clock, whatever time the test
        // runs.
        String day = Utils.getTomorrow();
        // the sunscreen chosen in plan-your-day, and a plan for tomorrow 09-15 with shade 12-13
        new AccountRepository(host.app).updateAccountSPF(new AccountRepository(host.app).getAccount().Email, GlobalConstants.SPF_30);
        new IntervalRepository(host.app).addInterval(9f, 15f, 12f, 13f, day);
        DorsalorAlarms.saveNotifications(host.app);

        // 15 minutes before the shade and before the end; sunscreen 15 minutes before the start,
        // then every 120 minutes while the interval lasts
        assertEquals(Arrays.asList(at(day, "11:45"), at(day, "14:45")), host.alarmTimes("PROTECTION_ALERT"));
        // 08:45 is 15 minutes before 09:00, then come 11:00 and 13:00; 15:00 is the end of the
        // interval and gets no reminder.
        assertEquals(Arrays.asList(at(day, "08:45"), at(day, "11:00"), at(day, "13:00")), host.alarmTimes("SUNSCREEN_ALERT"));

        // a shade alert set when the shade has already begun says so
        host.fireAlarm(host.alarm("PROTECTION_ALERT"));
        // This shade alarm is set at 12:00, the start of the shade, so it counts as set when the
        // shade has already begun.
        DorsalorAlarms.setupProtectionAlarm(host.app, at(day, "12:00"), true, false, 1, true);
        host.fireAlarm(host.alarm("PROTECTION_ALERT"));
        host.settle(2000);
        assertTrue(host.notifications().containsAll(Arrays.asList(host.app.getString(R.string.notification_protection_alert_shadow),
                host.app.getString(R.string.notification_protection_alert_shadow_now))));

        DorsalorAlarms.deleteNotificationsByType(host.app, GlobalConstants.NOTIFICATION_PROTECTION);
        assertNull(host.alarm("PROTECTION_ALERT"));
        // Deleting protection alarms must leave the three sunscreen reminders untouched.
        assertEquals(3, host.alarmTimes("SUNSCREEN_ALERT").size());
        DorsalorAlarms.deleteNotificationsByType(host.app, GlobalConstants.NOTIFICATION_SUNSCREEN);
        assertNull(host.alarm("SUNSCREEN_ALERT"));
    }
}
