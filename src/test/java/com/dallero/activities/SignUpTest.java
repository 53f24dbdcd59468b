package com.dallero.activities;

import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class SignUpTest {
    @Test
    public void newAccountWithItsFirstUserOpensPlanYourDay() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "signup-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        assertTrue(host.texts().contains("Anna"));
    }
}
