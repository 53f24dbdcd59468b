package com.dallero.domain.services.uv;

import com.dallero.data.entity.account.UserData;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
public class UVDataManagerUserFactorsTest {
    private Host host;

    private double dailyMax(int sensitivity, int tanLevel, int age) {
        UserData user = new UserData();
        user.SkinTypeDecimal = 2;
        user.Sensitivity = sensitivity;
        user.TanLevel = tanLevel;
        user.YearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - age;
        UVDataManager.resetLevels();
        return UVDataManager.getSEDDailyMax(host.app, user);
    }

    @Test
    public void dailyMaxScalesWithTheSensitivityTanAndAgeFactors() {
        host = Flows.startScreen();
        double base = Math.exp(2 * 0.3752) * 1.4529;
        assertEquals(base, dailyMax(0, 0, 34), 1e-4);
        assertEquals(base * 0.5, dailyMax(4, 0, 34), 1e-4);
        assertEquals(base * 0.875, dailyMax(1, 0, 34), 1e-4);
        assertEquals(base * 1.125, dailyMax(-1, 0, 34), 1e-4);
        assertEquals(base * 1.5, dailyMax(-4, 0, 34), 1e-4);
        assertEquals(base * 1.25, dailyMax(0, 1, 34), 1e-4);
        assertEquals(base * 1.5, dailyMax(0, 2, 34), 1e-4);
        assertEquals(base * 1.5 * 0.5 * 0.7, dailyMax(4, 2, 10), 1e-4);
        assertEquals(0, dailyMax(0, 0, 3), 0);
    }
}
