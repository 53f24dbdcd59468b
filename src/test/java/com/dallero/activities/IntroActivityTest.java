/*
 * Checks that sign-up ends on PlanningActivity rather than the intro, and that Help opens the
 * six-page intro. Back first returns the pager to page 0 before it closes the screen. The end
 * button, reached by swiping until it shows, returns to PlanningActivity.
 */
package com.dallero.activities;

import android.support.v4.view.ViewPager;

import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class IntroActivityTest {
    @Test
    public void introRunsOnceAfterSignUpAndAgainFromHelp() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "intro-" + System.nanoTime() + "@example.com", "sunshine1", "Eli", 23, 1);
        host.settle(1000);
        assertTrue(host.top() instanceof PlanningActivity);

        host.menu("Help");
        IntroActivity intro = host.until(IntroActivity.class, 5000);
        ViewPager pager = (ViewPager) host.view("view_pager");
        assertEquals(6, pager.getAdapter().getCount());
        host.swipe("view_pager", true);
        // After one swipe, this Back only moves the pager back to the first page, and the same
        // intro instance stays on top.
        host.back();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(host.top() == intro);
        host.back();
        host.until(PlanningActivity.class, 5000);

        host.menu("Help");
        host.until(IntroActivity.class, 5000);
        while (!host.shows("button_end_tutorial")) {
            host.swipe("view_pager", true);
        }
        host.click("button_end_tutorial");
        host.until(PlanningActivity.class, 5000);
    }
}
