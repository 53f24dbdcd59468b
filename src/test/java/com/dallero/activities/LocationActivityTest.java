/*
 * Checks how LocationActivity changes the place shown on PlanningActivity. An unknown search gives
 * no suggestions and keeps Copenhagen, and a phone location with stale UV data gives Aarhus. A
 * single Sydney suggestion taken with the Search key gives Sydney and its latitude, and the My
 * location button brings Aarhus back. The two helpers wrap each visit in fixed settles so that
 * screens finish loading before their texts are read.
 */
package com.dallero.activities;

import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;

import com.dallero.data.repository.UvRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class LocationActivityTest {
    private static void openLocation(Host host) {
        host.click("image_location");
        host.until(LocationActivity.class, 5000);
        host.settle(500);
    }

    private static void backToPlanYourDay(Host host) {
        host.back();
        host.until(PlanningActivity.class, 10000);
        // The longer settle after returning gives PlanningActivity time to show the new place.
        host.settle(1500);
    }

    @Test
    public void searchMapAndMyLocationChangeThePlaceOfPlanYourDay() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "location-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        // Copenhagen, Denmark is the place shown before any location is set.
        assertTrue(host.texts().contains("Copenhagen, Denmark"));

        openLocation(host);
        host.type("edit_search", "Xyzzy");
        host.settle(1000);
        assertEquals(0, ((ListView) host.view("list_suggestions")).getCount());
        backToPlanYourDay(host);
        assertTrue(host.texts().contains("Copenhagen, Denmark"));

        // The phone is now in Aarhus and the UV data an hour old: the location screen notes the
        // phone's place, where the data is then downloaded.
        host.setLocation(56.1629, 10.2039);
        SQLiteDatabase db = host.app.openOrCreateDatabase("dorsalor.db", 0, null);
        // 61 * 60 * 1000 is 61 minutes, just past the hour. The same update sets the Downloaded
        // time of every row, written in the pattern given here.
        db.execSQL("update uv_data_info set Downloaded = ?", new Object[] {new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(System.currentTimeMillis() - 61 * 60 * 1000)});
        db.close();
        openLocation(host);
        backToPlanYourDay(host);
        assertTrue(host.texts().contains("Aarhus, Denmark"));

        openLocation(host);
        host.type("edit_search", "Syd");
        host.settle(1000);
        // One suggestion: the keyboard's Search key takes it as a tap on it would.
        host.type("edit_search", "Syd");
        host.settle(1000);
        assertEquals("Sydney, Australia", ((EditText) host.view("edit_search")).getText().toString());
        backToPlanYourDay(host);
        assertTrue(host.texts().contains("Sydney, Australia"));
        // The first stored UV data info is expected to hold Sydney's latitude, compared within
        // 1e-9.
        assertEquals(-33.8688, new UvRepository(host.app).getAllUVDataInfos().get(0).Latitude, 1e-9);

        openLocation(host);
        host.tap("map", 0.6f, 0.6f);
        host.settle(1000);
        // A tap on the map fills the search field with the place name alone, without the country.
        assertEquals("Sydney", ((EditText) host.view("edit_search")).getText().toString());
        host.click("button_location");
        host.settle(1000);
        assertEquals(host.app.getString(R.string.text_location_my_location), ((EditText) host.view("edit_search")).getText().toString());
        assertFalse(host.shows("list_suggestions"));
        backToPlanYourDay(host);
        assertTrue(host.texts().contains("Aarhus, Denmark"));
    }
}
