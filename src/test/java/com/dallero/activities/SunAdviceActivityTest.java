/*
 * Walks a signed-up user through the sun-advice screens using the side menu. From the advice list
 * it runs a search, opens a page, and follows a button from that page to the UV index screen. It
 * then picks other menu rows: a page, an outside web link, the UV index and plan-your-day. The
 * menu helper waits for the drawer's animations before and after opening it. It checks the menu's
 * size each time, so adding or removing a menu row shifts the positions used below.
 */
package com.dallero.activities;

import android.content.Intent;
import android.widget.ListView;

import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class SunAdviceActivityTest {
    /** Opens the side menu and picks its row at this position. */
    private static void menu(Host host, int row) {
        // The drawer slides in and out over the frames the screen draws.
        host.settle(1000);
        // Drawing a frame after settling lets the drawer's layout and animation reach the state
        // the click needs.
        host.draw();
        host.click("image_menu");
        host.settle(500);
        host.draw();
        // The drawer must list exactly 14 rows, and the row positions used by the tests depend on
        // this order.
        assertEquals(14, ((ListView) host.view("left_drawer")).getCount());
        host.row("left_drawer", row);
    }

    @Test
    public void adviceSearchPageButtonsAndSideMenuItems() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "advice-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);

        menu(host, 3);
        host.until(SunAdviceActivity.class, 5000);
        host.settle(500);
        // Screen texts are read as "view id: text", which is why the id is part of the expected
        // string.
        assertTrue(host.texts().contains("button_advice: Sun safety"));
        host.type("edit_search", "Index");
        // The search "Index" must leave exactly one matching item in the list.
        assertEquals(1, ((ListView) host.view("list_items")).getCount());
        host.clickInRow("list_items", 0);
        host.until(PageActivity.class, 5000);
        host.settle(500);
        assertTrue(host.texts().contains("text_sub_header: What the UV index means"));
        host.clickInRow("list_buttons_below", 0);
        host.until(UvIndexActivity.class, 5000);
        host.back();
        host.until(PageActivity.class, 5000);
        host.back();
        host.until(SunAdviceActivity.class, 5000);

        menu(host, 4);
        host.until(PageActivity.class, 5000);
        host.settle(500);
        assertTrue(host.texts().contains("text_sub_header: About this program"));
        host.back();
        host.until(SunAdviceActivity.class, 5000);
        menu(host, 5);
        // Row 5 opens a web address outside the app, so the newest intent sent outside is the one
        // to inspect.
        List<Intent> outside = host.outsideIntents();
        assertTrue(outside.get(outside.size() - 1).getDataString().startsWith("https://www.who.int/"));
        menu(host, 7);
        host.until(UvIndexActivity.class, 5000);
        // Row 1 leads back to plan-your-day from another screen.
        menu(host, 1);
        host.until(PlanningActivity.class, 5000);
    }
}
