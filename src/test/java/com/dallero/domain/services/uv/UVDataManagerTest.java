/*
 * Checks UVDataManager's dose arithmetic against a synthetic day with a known UV value at every
 * quarter hour. It covers trapezoid SED doses over a window, the recommended SPF, and the
 * sunscreen and shade plan that calculate writes into an interval. It also covers how long a new
 * day lasts under the daily max, and how that max scales with sensitivity, tan and age. The dose
 * cache is cleared before most calculations and levels are reset for every user built, so results
 * do not carry over between cases.
 */
package com.dallero.domain.services.uv;

import com.dallero.GlobalConstants;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.coin.Interval;
import com.dallero.data.entity.uv.CalculationResult;
import com.dallero.data.entity.uv.UVData;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class UVDataManagerTest {
    /** Quarter-hour samples from 06:00 to 20:00: clear sky rises 2 an hour from 07:00 to 10 at noon; clouds halve it. */
    private static ArrayList<UVData> day() {
        ArrayList<UVData> data = new ArrayList<>();
        for (int m = 360; m <= 1200; m += 15) {
            UVData d = new UVData();
            d.LocalTime = d.DmiTime = (m / 60) + ":" + (m % 60);
            // Peaks at 10 at noon and drops 0.5 per quarter hour on either side; Math.max holds
            // the value at 0 before 07:00 and after 17:00.
            d.UvClearSky = Math.max(0, 10 - Math.abs(m - 720) / 30.0);
            d.UvCloudCorrected = d.UvClearSky / 2;
            data.add(d);
        }
        return data;
    }

    /**
     * Skin type 3 at sensitivity 0 and tan 0 gives a daily max of exp(3 × 0.3752) × 1.4529 ≈ 4.48
     * SED, the figure the plan comments below use.
     */
    private static UserData user(int yearsOld, int tanLevel) {
        UserData user = new UserData();
        user.SkinType = 3;
        user.SkinTypeDecimal = 3;
        user.TanLevel = tanLevel;
        user.YearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - yearsOld;
        UVDataManager.resetLevels();
        return user;
    }

    @Test
    public void sedDoseIsTheTrapezoidOfTheQuarterHourSamplesInTheWindow() {
        // The first window gives 0.1125 × 34 = 3.825 SED, and the cloud case that follows is half
        // of that.
        UVDataManager.clearSEDoseCache();
        // 11:00 to 11:30: samples 8.0, 8.5 and 9.0 count once, twice and once, at 0.1125 SED each.
        assertEquals(0.1125f * (8 + 2 * 8.5f + 9), UVDataManager.calculateSEDose("", day(), 660, 690, GlobalConstants.UV_TYPE_CLEAR_SKY), 1e-4);
        UVDataManager.clearSEDoseCache();
        assertEquals(0.1125f * (4 + 2 * 4.25f + 4.5f), UVDataManager.calculateSEDose("", day(), 660, 690, GlobalConstants.UV_TYPE_CLOUDS), 1e-4);
        UVDataManager.clearSEDoseCache();
        // A one-instant window counts its single sample once. A window after the last sample, at
        // 1200 minutes, gives exactly 0.
        assertEquals(0.1125f * 10, UVDataManager.calculateSEDose("", day(), 720, 720, GlobalConstants.UV_TYPE_CLEAR_SKY), 1e-4);
        assertEquals(0f, UVDataManager.calculateSEDose("", day(), 1260, 1300, GlobalConstants.UV_TYPE_CLEAR_SKY), 0);
    }

    @Test
    public void recommendedSpfShadeAndNewDayFollowTheUserTheProductsAndTheEnvironment() {
        Host host = Flows.startScreen();
        float max = UVDataManager.getSEDDailyMax(host.app, user(34, 0));
        // The dose is divided by the daily max and rounded to hundredths: 9 / 4.48 ≈ 2.01.
        assertEquals(Math.round(9 / max * 100) / 100f, UVDataManager.getRecommendedSPF(host.app, 9, user(34, 0)), 0);

        // The app passes the environment's reflection where calculate adds to the dose, and its
        // diffuse factor where shade keeps part of the dose.
        float reflection = UVDataManager.getReflectionFactor(host.app, GlobalConstants.REFLECTION_TYPE_LAND);
        float diffuse = UVDataManager.getDiffuseFactor(host.app, GlobalConstants.REFLECTION_TYPE_LAND);
        ArrayList<IInterval> intervals = new ArrayList<>();
        intervals.add(new Interval(10f, 14f));
        UVDataManager.clearSEDoseCache();
        // calculate writes the dose back into the interval. The 17 samples from 6 up to 10 and
        // back sum to 134, so the trapezoid weight is 2 × 134 − 6 − 6 = 256, and 256 × 0.1125 =
        // 28.8.
        CalculationResult enough = UVDataManager.calculate(host.app, intervals, day(), GlobalConstants.UV_TYPE_CLEAR_SKY, reflection, user(34, 0), new ArrayList<>(Arrays.asList(15, 30)), false, max, diffuse, false);
        // 28.8 SED plus reflection over a daily max of 4.48 needs 7.1: SPF 15 applied at a quarter gives 3.75, SPF 30 gives 7.5.
        assertEquals(28.8f, intervals.get(0).getDose(), 1e-3);
        assertEquals(30, enough.SPF);
        assertFalse(enough.ContainsShadows);
        UVDataManager.clearSEDoseCache();
        assertEquals("30", UVDataManager.calculate(host.app, intervals, day(), GlobalConstants.UV_TYPE_CLEAR_SKY, reflection, user(34, 0), new ArrayList<Integer>(), false, max, diffuse, false).Text2);

        UVDataManager.clearSEDoseCache();
        // SPF 15 alone is worth 3.75, short of the 7.1 needed, so shade is planned and the limit
        // rises to 4.48 × 3.75 ≈ 16.8 SED.
        CalculationResult shade = UVDataManager.calculate(host.app, intervals, day(), GlobalConstants.UV_TYPE_CLEAR_SKY, reflection, user(34, 0), new ArrayList<>(Arrays.asList(15)), false, max, diffuse, false);
        IInterval shaded = intervals.get(0);
        assertEquals(15, shade.SPF);
        assertTrue(shade.ContainsShadows);
        assertEquals(max * 15 * 0.25f, shade.DailyMaxAdjusted, 1e-3);
        assertEquals(660f, shaded.getStartShadowTotalMinutes(), 0);
        assertEquals(795f, shaded.getStopShadowTotalMinutes(), 0);
        // The samples from 11:00 to 13:15 sum to 87.5, giving a weight of 2 × 87.5 − 8 − 7.5 =
        // 159.5. Shade takes away all but the shine-through and diffuse parts.
        assertEquals(0.1125f * 159.5f * (1 - GlobalConstants.SHINE_THROUGH_FACTOR - diffuse), shaded.getShadowDose(), 1e-3);
        // The dose that shade removes covers at least the excess, 28.8 − 16.8 = 12 SED.
        assertTrue(shaded.getShadowDose() >= shaded.getDose() - shade.DailyMaxAdjusted);

        // A new day from 08:00 lasts while the dose stays under the daily max; snow reflects more than land.
        Calendar eight = Calendar.getInstance();
        eight.set(Calendar.HOUR_OF_DAY, 8);
        eight.set(Calendar.MINUTE, 0);
        assertTrue(UVDataManager.getReflectionFactor(host.app, GlobalConstants.REFLECTION_TYPE_SNOW) > reflection);
        assertTrue(UVDataManager.getDiffuseFactor(host.app, GlobalConstants.REFLECTION_TYPE_SNOW) > diffuse);
        UVDataManager.clearSEDoseCache();
        // Before reflection, the dose from 08:00 is 2.70 SED by 09:00, 3.66 by 09:15 and 4.73 by
        // 09:30. Under the 4.48 max, land's reflection lets the day run to 9.25, and snow's larger
        // reflection ends it at 9.
        Interval land = UVDataManager.startNewDay(eight, GlobalConstants.UV_TYPE_CLEAR_SKY, day(), max, UVDataManager.getReflectionFactor(host.app, GlobalConstants.REFLECTION_TYPE_LAND));
        UVDataManager.clearSEDoseCache();
        Interval snow = UVDataManager.startNewDay(eight, GlobalConstants.UV_TYPE_CLEAR_SKY, day(), max, UVDataManager.getReflectionFactor(host.app, GlobalConstants.REFLECTION_TYPE_SNOW));
        assertEquals(8f, land.Start, 0);
        assertEquals(9.25f, land.Stop, 0);
        assertEquals(9f, snow.Stop, 0);
        // With a 0.5 max and no reflection, the first quarter hour from 08:00 alone gives 0.1125 ×
        // (2 + 2.5) ≈ 0.51 SED.
        UVDataManager.clearSEDoseCache();
        // Under 30 minutes without sunscreen is no interval at all.
        assertNull(UVDataManager.startNewDay(eight, GlobalConstants.UV_TYPE_CLEAR_SKY, day(), 0.5f, 0));
    }

    @Test
    public void dailyMaxScalesWithTheSensitivityTanAndAgeFactors() {
        Host host = Flows.startScreen();
        // The base for SkinTypeDecimal 2, at sensitivity 0, tan 0 and age 34, is about 3.08.
        double base = Math.exp(2 * 0.3752) * 1.4529;
        assertEquals(base, dailyMax(host, 0, 0, 34), 1e-4);
        // Each sensitivity step moves the max by an eighth, down for positive values and up for
        // negative ones. Each tan level adds a quarter, age 10 multiplies by 0.7, and age 3 gives
        // 0.
        assertEquals(base * 0.5, dailyMax(host, 4, 0, 34), 1e-4);
        assertEquals(base * 0.875, dailyMax(host, 1, 0, 34), 1e-4);
        assertEquals(base * 1.125, dailyMax(host, -1, 0, 34), 1e-4);
        assertEquals(base * 1.5, dailyMax(host, -4, 0, 34), 1e-4);
        assertEquals(base * 1.25, dailyMax(host, 0, 1, 34), 1e-4);
        assertEquals(base * 1.5, dailyMax(host, 0, 2, 34), 1e-4);
        assertEquals(base * 1.5 * 0.5 * 0.7, dailyMax(host, 4, 2, 10), 1e-4);
        assertEquals(0, dailyMax(host, 0, 0, 3), 0);
    }

    private static double dailyMax(Host host, int sensitivity, int tanLevel, int age) {
        UserData user = new UserData();
        user.SkinTypeDecimal = 2;
        user.Sensitivity = sensitivity;
        user.TanLevel = tanLevel;
        user.YearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - age;
        UVDataManager.resetLevels();
        return UVDataManager.getSEDDailyMax(host.app, user);
    }
}
