/*
 * Drives UvService through its five-day subscription and checks when UV data comes from the
 * database and when it is downloaded again. Fresh data for a nearby place is reused, while a move
 * farther away, a chosen place elsewhere or data older than uvDataTooOldMinutes brings a new
 * download, seen as a later Downloaded value. A second test checks the rule for data created more
 * than uvDataInvalidMinutes ago, and the two helpers that pick out and drop such items.
 */
package com.dallero.domain.services.uv;

import android.database.sqlite.SQLiteDatabase;

import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.repository.UserRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.Utils;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import rx.Subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class UvServiceTest {
    /** The five days the app loads, a second after the previous load so a download shows in Downloaded. */
    private static ArrayList<UVDataInfo> load(Host host) throws InterruptedException {
        Thread.sleep(1100);
        final ArrayList<Object> result = new ArrayList<>();
        // Both onError and onNext record into result, so the wait below ends on either outcome.
        new UvService(host.app).observeUvData(new Subscriber<ArrayList<UVDataInfo>>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                result.add(e);
            }

            @Override
            public void onNext(ArrayList<UVDataInfo> data) {
                result.add(data);
            }
        }, UvDayType.fiveDays);
        // Settles the host in 100 ms steps, for up to about 10 seconds, until the subscriber has
        // received something.
        for (int i = 0; i < 100 && result.isEmpty(); i++) {
            host.settle(100);
        }
        // Requires exactly one delivery, and a list rather than an error; the assertion message
        // shows what did arrive.
        assertTrue("" + result, result.size() == 1 && result.get(0) instanceof ArrayList);
        @SuppressWarnings("unchecked")
        ArrayList<UVDataInfo> data = (ArrayList<UVDataInfo>) result.get(0);
        return data;
    }

    private static String minutesAgo(int minutes, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.add(Calendar.MINUTE, -minutes);
        // The fixed-width, year-first format makes these strings sort in time order.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        return format.format(c.getTime());
    }

    @Test
    public void uvDataIsDownloadedAgainWhenOldOrForAnotherPlace() throws Exception {
        Host host = Flows.startScreen();
        ArrayList<UVDataInfo> copenhagen = load(host);
        // Flows.startScreen puts the device at 55.6761, 12.5683, so the first load is for that
        // place.
        assertEquals(55.6761, copenhagen.get(0).Latitude, 1e-9);
        assertEquals("Copenhagen", copenhagen.get(0).LocationCity);
        assertEquals(Utils.getCurrentDate(), copenhagen.get(0).Date);

        // Fresh data for the same place, and a device that moved less than followMeMaxReadingDistanceKm, use the database.
        assertEquals(copenhagen.get(0).Downloaded, load(host).get(0).Downloaded);
        // This point is about 7 km from the first place.
        host.setLocation(55.72, 12.65);
        assertEquals(copenhagen.get(0).Downloaded, load(host).get(0).Downloaded);

        // Moving farther downloads for the device, which becomes the saved place.
        host.setLocation(56.1629, 10.2039);
        // This point is about 160 km from the last one.
        ArrayList<UVDataInfo> aarhus = load(host);
        assertEquals("Aarhus", aarhus.get(0).LocationCity);
        assertEquals(56.1629, new UserRepository(host.app).getLastSavedLocation().first, 1e-9);

        // A chosen place is compared with the data's place.
        Utils.setUseMyLocation(host.app, false);
        Utils.setLocation(host.app, "Sydney", System.currentTimeMillis(), -33.8688, 151.2093);
        ArrayList<UVDataInfo> sydney = load(host);
        assertEquals(-33.8688, sydney.get(0).Latitude, 1e-9);
        assertEquals("Sydney", sydney.get(0).LocationCity);

        // Data downloaded more than uvDataTooOldMinutes ago is downloaded again.
        SQLiteDatabase db = host.app.openOrCreateDatabase("dorsalor.db", 0, null);
        db.execSQL("update uv_data_info set Downloaded = ?", new Object[] {minutesAgo(host.app.getResources().getInteger(R.integer.uvDataTooOldMinutes) + 1, TimeZone.getDefault())});
        db.close();
        ArrayList<UVDataInfo> again = load(host);
        assertNotEquals(sydney.get(0).Downloaded, again.get(0).Downloaded);
        assertTrue(again.get(0).Downloaded.compareTo(sydney.get(0).Downloaded) > 0);
    }

    @Test
    public void uvDataCreatedLongerAgoThanUvDataInvalidMinutesIsInvalid() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Times one minute on either side of the limit, in UTC, give one invalid item and one
        // valid item.
        int limit = app.getResources().getInteger(R.integer.uvDataInvalidMinutes);
        UvService service = new UvService(app);
        UVDataInfo old = new UVDataInfo();
        old.UVCreatedLocalTime = minutesAgo(limit + 1, TimeZone.getTimeZone("UTC"));
        UVDataInfo recent = new UVDataInfo();
        recent.UVCreatedLocalTime = minutesAgo(limit - 1, TimeZone.getTimeZone("UTC"));
        assertTrue(service.isUvDataInfoInvalid(Calendar.getInstance(TimeZone.getTimeZone("UTC")), old));
        assertFalse(service.isUvDataInfoInvalid(Calendar.getInstance(TimeZone.getTimeZone("UTC")), recent));
        ArrayList<UVDataInfo> both = new ArrayList<>();
        both.add(recent);
        both.add(old);
        // isAnyUvDataInfoInvalid's list holds one entry, and filterInvalidUvData keeps only the
        // recent item, the one still inside the limit.
        assertEquals(1, service.isAnyUvDataInfoInvalid(both).size());
        assertEquals(recent, service.filterInvalidUvData(both).get(0));
        assertEquals(1, service.filterInvalidUvData(both).size());
    }
}
