package com.dallero.domain.services.alarm;

import com.dallero.GlobalConstants;
import com.dallero.activities.SettingsActivity;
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
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class DorsalorAlarmsTest {
    private static Host signedUpInLagos() {
        Host host = Flows.startScreen();
        host.setLocation(6.5244, 3.3792); // strong sun all year, so a sunscreen is always needed
        Flows.signUp(host, "alarms-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        return host;
    }

    private static long at(String day, String time) {
        return Utils.parseToCalendarWithTime(day + " " + time + ":00").getTimeInMillis();
    }

    private static List<Long> times(Host host, String category) {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : host.alarms()) {
            if (Host.alarmIntent(alarm).hasCategory(category)) {
                times.add(alarm.triggerAtTime);
            }
        }
        return times;
    }

    @Test
    public void dailyReminderAtEightPostsTheDaysHighestUv() {
        Host host = signedUpInLagos();
        host.menu(host.app.getString(R.string.menu_item_settings));
        host.until(SettingsActivity.class, 5000);

        Calendar now = Calendar.getInstance();
        String day = now.get(Calendar.HOUR_OF_DAY) >= 8 ? Utils.getTomorrow() : Utils.getCurrentDate();
        assertEquals(Arrays.asList(at(day, "08:00")), times(host, "DAILY"));
        host.fireAlarm(host.alarm("DAILY"));
        host.settle(2000);

        double max = 0;
        for (UVData uv : new UvRepository(host.app).getUVDataInfo().Data) {
            max = Math.max(max, uv.UvCloudCorrected);
        }
        String text = "The highest UV index today is " + String.format("%.2f", max) + " in ";
        assertTrue(host.notifications().stream().anyMatch(posted -> posted.startsWith(text)));
        assertEquals(Arrays.asList(at(day, "08:00")), times(host, "DAILY"));
    }

    @Test
    public void alarmsAroundTheIntervalsAreTimedRecordedAndCancelled() {
        Host host = signedUpInLagos();
        String day = Utils.getTomorrow();
        // the sunscreen chosen in plan-your-day, and a plan for tomorrow 09-15 with shade 12-13
        new AccountRepository(host.app).updateAccountSPF(new AccountRepository(host.app).getAccount().Email, GlobalConstants.SPF_30);
        new IntervalRepository(host.app).addInterval(9f, 15f, 12f, 13f, day);
        DorsalorAlarms.saveNotifications(host.app);

        // 15 minutes before the shade and before the end; sunscreen 15 minutes before the start,
        // then every 120 minutes while the interval lasts
        assertEquals(Arrays.asList(at(day, "11:45"), at(day, "14:45")), times(host, "PROTECTION_ALERT"));
        assertEquals(Arrays.asList(at(day, "08:45"), at(day, "11:00"), at(day, "13:00")), times(host, "SUNSCREEN_ALERT"));

        // a shade alert set when the shade has already begun says so
        host.fireAlarm(host.alarm("PROTECTION_ALERT"));
        DorsalorAlarms.setupProtectionAlarm(host.app, at(day, "12:00"), true, false, 1, true);
        host.fireAlarm(host.alarm("PROTECTION_ALERT"));
        host.settle(2000);
        assertTrue(host.notifications().containsAll(Arrays.asList(host.app.getString(R.string.notification_protection_alert_shadow),
                host.app.getString(R.string.notification_protection_alert_shadow_now))));

        DorsalorAlarms.deleteNotificationsByType(host.app, GlobalConstants.NOTIFICATION_PROTECTION);
        assertNull(host.alarm("PROTECTION_ALERT"));
        assertEquals(3, times(host, "SUNSCREEN_ALERT").size());
        DorsalorAlarms.deleteNotificationsByType(host.app, GlobalConstants.NOTIFICATION_SUNSCREEN);
        assertNull(host.alarm("SUNSCREEN_ALERT"));
    }
}
