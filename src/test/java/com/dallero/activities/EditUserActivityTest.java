/*
 * Drives one sign-up and a full profile edit of its single user, then checks that the changes made
 * while visiting the photo, tan, sensitivity and device screens are all persisted by the final
 * save. Before the relaunch, the stored account is rewritten so the profile opens with a birth
 * year beyond the year list's 100 years. After the save, the user is read back through
 * AccountRepository and each edited field is compared with its expected value.
 */
package com.dallero.activities;

import android.widget.TextView;

import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class EditUserActivityTest {
    @Test
    public void editsMadeOnTheWayThroughTanSensitivityPhotoAndDeviceAreSavedTogether() throws Exception {
        Host host = Flows.startScreen();
        Flows.signUp(host, "edituser-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        // A birth year past the list's 100 years still opens the profile and shows the age.
        AccountRepository accounts = new AccountRepository(host.app);
        AccountData account = accounts.getAccount();
        // Only the first user's year is changed. Deleting the accounts and adding the altered one
        // back is how the test writes it, so the relaunch reads the new year.
        account.Users.get(0).YearOfBirth = Calendar.getInstance().get(Calendar.YEAR) - 101;
        accounts.deleteAccounts();
        accounts.addAccount(account);
        host.relaunch();
        host.until(PlanningActivity.class, 30000);
        host.tap("layout_profiles", 0.5f, 0.3f);
        host.until(EditUserActivity.class, 5000);
        // The label shows 101 because the birth year was set to this year minus 101.
        assertEquals(host.app.getString(R.string.text_profile_year_of_birth) + ": 101", ((TextView) host.view("edit_year")).getText().toString());
        host.type("edit_name", "Anna Maria");
        host.click("edit_year");
        // Picking row 37 of the year list is expected to give a birth year of this year minus 40,
        // as asserted after the save.
        host.row("list_year", 37);
        host.click("layout_photo_circle");
        host.dialog(host.app.getString(R.string.button_ok));
        host.answerPermission(true);
        host.answerCamera(true);
        host.until(CropPhotoActivity.class, 10000);
        host.click("button_ok");
        host.until(EditUserActivity.class, 5000);
        host.click("edit_tan");
        host.until(EditTanActivity.class, 5000);
        host.click("skintype_tanned");
        host.click("btn_ok");
        host.until(EditUserActivity.class, 5000);
        host.click("edit_sensitivity");
        host.until(EditSensitivityActivity.class, 5000);
        host.drag("slider", 0.5f, 0.5f, 0.5f, 0f);
        host.click("button_save");
        host.until(EditUserActivity.class, 5000);
        host.click("btn_coin_classic");
        host.until(CoinProductActivity.class, 5000);
        host.click("btn_ok");
        host.until(EditUserActivity.class, 5000);
        assertTrue(host.texts().contains("Anna Maria"));
        // Nothing is checked in storage before this save. The assertions below show that the edits
        // from every sub-screen reach the account together.
        host.click("button_save");
        host.until(CoinActivity.class, 10000);

        UserData anna = new AccountRepository(host.app).getAccount().Users.get(0);
        assertEquals("Anna Maria", anna.Name);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 40, anna.YearOfBirth);
        // TanLevel 2, Sensitivity 4 and DeviceType 1 are the values the test expects from the
        // tanned skin choice, the slider dragged from mid-height to the top, and the classic coin
        // screen.
        assertEquals(2, anna.TanLevel);
        assertEquals(4, anna.Sensitivity);
        assertEquals(1, anna.DeviceType);
        assertFalse(anna.Photo.isEmpty());
        assertTrue(host.texts().contains("Anna Maria"));
    }
}
