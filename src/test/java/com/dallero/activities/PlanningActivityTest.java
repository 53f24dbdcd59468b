/*
 * Plans tomorrow in Sydney, at the beach, under a clear sky, with sunscreens 15 and 30. It then
 * works the PlanYourDayWatch: it drags the first interval's stop pin to noon, adds and removes
 * intervals, and checks the stored intervals, the reminder alarms and the stored SPF. Two helpers
 * support this: pin turns an hour into the pin's position on the watch, and alarmAt looks for an
 * alarm scheduled at an exact date and time.
 */
package com.dallero.activities;

import android.app.AlarmManager;
import android.content.Context;

import com.dallero.GlobalConstants;
import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.coin.Interval;
import com.dallero.data.repository.AccountRepository;
import com.dallero.data.repository.IntervalRepository;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.PlanYourDayWatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class PlanningActivityTest {
    /** Where the watch draws a pin for this time of day, as fractions of its size. */
    private static float[] pin(float hour) {
        // Twelve hours make one turn, with 12 o'clock at the top on a circle of radius 0.4464.
        // Hour 12 gives an angle of -π/2 and the point (0.5, 0.0536). Hour 8 gives 5π/6 and about
        // (0.113, 0.723).
        double angle = 2 * Math.PI * hour / 12 - Math.PI / 2;
        return new float[] {(float) (0.5 + 0.4464 * Math.cos(angle)), (float) (0.5 + 0.4464 * Math.sin(angle))};
    }

    private static boolean alarmAt(Host host, String dateTime) {
        // Only an alarm whose trigger time equals the parsed time to the millisecond counts, so an
        // alarm even a second off is not found.
        long at = Utils.parseToCalendarWithTime(dateTime).getTimeInMillis();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.triggerAtTime == at) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void planTomorrowInSydneyOnTheBeachWithTwoSunscreens() {
        Host host = Flows.startScreen();
        // The location is set before sign-up so that the first plan is made for Sydney.
        host.setLocation(-33.8688, 151.2093);
        PlanningActivity pyd = Flows.signUp(host, "pyd-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        assertTrue(host.texts().contains("Sydney, Australia"));
        String tomorrow = Utils.getTomorrow();

        // Back closes the date popup, not the screen.
        host.click("image_day");
        host.back();
        assertTrue(host.top() instanceof PlanningActivity);
        host.click("image_day");
        // Row 1 of the date list is expected to be tomorrow, as the stored day type checked below
        // confirms.
        host.clickInRow("listOfDate", 1);
        host.click("button_ok");
        host.click("image_at");
        host.click("img_at_beach");
        host.click("button_ok");
        host.click("image_uv");
        host.click("image_clear_sky");
        host.click("button_ok");
        host.draw();
        // Tapping the centre of the watch opens the SPF grid. Rows 2 and 5 are expected to be SPF
        // 15 and 30.
        host.tap("circle_view", 0.5f, 0.5f);
        host.row("grid_spf", 2);
        host.row("grid_spf", 5);
        host.click("button_ok");
        host.settle(1000);
        host.draw();

        UtilsSharedPreferences prefs = new UtilsSharedPreferences(host.app);
        assertEquals(tomorrow, prefs.getString(GlobalConstants.PREF_KEY_DAY_TYPE, ""));
        assertEquals(GlobalConstants.REFLECTION_TYPE_BEACH, prefs.getInt(GlobalConstants.PREF_KEY_PLAN_ENVIRONMENT, -1));
        assertEquals(GlobalConstants.UV_TYPE_CLEAR_SKY, prefs.getInt(GlobalConstants.PREF_KEY_PLAN_UV, -1));
        // The stored SPF is compared with what UVDataManager.toSPF gives for the same list, not
        // with a literal.
        assertEquals(UVDataManager.toSPF(host.app, new ArrayList<>(Arrays.asList(15, 30))), new AccountRepository(host.app).getAccount().SPF);

        // A new day starts at 08:00 and lasts while no sunscreen is needed; its stop pin is dragged to noon.
        PlanYourDayWatch watch = (PlanYourDayWatch) host.view("circle_view");
        IInterval first = watch.getIntervals().get(0);
        assertEquals(8f, first.getStart(), 0);
        float[] from = pin(first.getStop());
        float[] to = pin(12);
        host.drag("circle_view", from[0], from[1], to[0], to[1]);
        host.later(2 * 60 * 1000);
        List<Interval> stored = new IntervalRepository(host.app).getIntervals(tomorrow);
        // After the drag, one stored interval stopping at 12 is expected, with an alarm at 11:45,
        // a quarter of an hour before that stop.
        assertEquals(1, stored.size());
        assertEquals(12f, stored.get(0).Stop, 0);
        assertTrue(alarmAt(host, tomorrow + " 11:45:00"));
        host.draw();
        assertTrue(host.texts().contains("12:00"));
        assertTrue(Arrays.asList("15", "30").contains(watch.getText2()));

        for (int i = 0; i < 3; i++) {
            host.click("image_add");
            host.settle(500);
        }
        // After three adds only three intervals are stored. The second runs from 12.5 to 13, half
        // an hour after the first one stops.
        stored = new IntervalRepository(host.app).getIntervals(tomorrow);
        assertEquals(3, stored.size());
        assertEquals(12.5f, stored.get(1).Start, 0);
        assertEquals(13f, stored.get(1).Stop, 0);
        host.click("image_minus");
        assertEquals(2, new IntervalRepository(host.app).getIntervals(tomorrow).size());

        host.click("image_experience");
        host.until(EditSensitivityActivity.class, 5000);
        host.click("button_save");
        host.until(PlanningActivity.class, 10000);
        assertEquals(2, new IntervalRepository(host.app).getIntervals(tomorrow).size());
        // Leaving through the sensitivity screen keeps both intervals. An alarm is now set at
        // 12:45, a quarter of an hour before the second interval's 13:00 stop.
        assertTrue(alarmAt(host, tomorrow + " 12:45:00"));

        // With No SPF chosen, a tap on SPF 20 takes it back to the earlier sunscreens and adds 20.
        host.draw();
        host.tap("circle_view", 0.5f, 0.5f);
        host.row("grid_spf", 0);
        host.click("button_ok");
        host.tap("circle_view", 0.5f, 0.5f);
        host.row("grid_spf", 3);
        host.click("button_ok");
        assertEquals(UVDataManager.toSPF(host.app, new ArrayList<>(Arrays.asList(15, 20, 30))), new AccountRepository(host.app).getAccount().SPF);
    }
}
