/*
 * Covers the profile screen reached two ways: the first profile of a new account, and a user added
 * from Settings. The first test checks the name and year warnings, the camera path through
 * permission and cropping, and that an owner picked at row 15 is turned away. The second shows
 * that an added user may be young, but row 2 is refused. A row picked in list_year becomes the
 * user's Age, as row 3 giving Age 3 shows.
 */
package com.dallero.activities;

import com.dallero.DorsalorApplication;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class CreateUserActivityTest {
    @Test
    public void newAccountProfileNeedsNameAndAgeTakesAPhotoAndRefusesUnder16() throws Exception {
        Host host = Flows.startScreen();
        host.click("button_sign_up");
        host.until(ConsentActivity.class, 5000);
        host.click("button_next");
        host.until(CreateAccountActivity.class, 5000);
        host.type("editText_mail", "gus-" + System.nanoTime() + "@example.com");
        host.type("editText_password_one", "gravel-road");
        host.type("editText_password_two", "gravel-road");
        host.click("button_next");
        host.until(CreateUserActivity.class, 10000);

        // With nothing typed, Next warns about the name first; once a name is given, it warns
        // about the year.
        host.click("button_next");
        assertEquals(host.app.getString(R.string.text_profile_warning_name), ShadowToast.getTextOfLatestToast());
        host.type("editText_name", "Gus");
        host.click("button_next");
        assertEquals(host.app.getString(R.string.text_profile_warning_year), ShadowToast.getTextOfLatestToast());

        host.click("layout_photo_circle");
        // OK on the explanation, then permission granted; the first camera answer is a cancel, so
        // the photo circle has to be tapped again.
        host.dialog(host.app.getString(R.string.button_ok));
        host.answerPermission(true);
        host.answerCamera(false);
        host.click("layout_photo_circle");
        host.answerCamera(true);
        host.until(CropPhotoActivity.class, 20000);
        // Cancelling the crop leaves the photo empty.
        host.click("button_cancel");
        host.until(CreateUserActivity.class, 5000);
        assertEquals("", DorsalorApplication.CurrentUser.Photo);
        host.click("layout_photo_circle");
        host.answerCamera(true);
        host.until(CropPhotoActivity.class, 20000);
        host.click("button_ok");
        host.until(CreateUserActivity.class, 5000);
        // An accepted crop stores the temporary file name as the user's photo.
        assertEquals(DorsalorApplication.CurrentTempFilename, DorsalorApplication.CurrentUser.Photo);

        host.click("text_year_of_birth");
        // Row 15 brings the under-age warning; after OK no activity is left on top, so the app has
        // closed.
        host.row("list_year", 15);
        host.click("button_next");
        assertTrue(host.texts().contains(host.app.getString(R.string.text_create_account_warning_under_age)));
        host.dialog(host.app.getString(R.string.button_ok));
        assertNull(host.top());
    }

    @Test
    public void anAddedUserMayBeUnder16ButNotTwoOrLess() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "hal-" + System.nanoTime() + "@example.com", "gravel-road", "Hal", 44, 4);
        host.menu(host.app.getString(R.string.menu_item_settings));
        host.until(SettingsActivity.class, 5000);
        host.click("button_edit_users");
        host.until(EditUsersActivity.class, 5000);
        host.click("button_add");
        host.until(CreateUserActivity.class, 5000);

        host.type("editText_name", "Ivy");
        host.click("text_year_of_birth");
        // Row 2 gives the infant toast and the screen stays; row 3 passes and leads on to the
        // skin-type screen.
        host.row("list_year", 2);
        host.click("button_next");
        assertEquals(host.app.getString(R.string.text_profile_warning_infant), ShadowToast.getTextOfLatestToast());
        host.click("text_year_of_birth");
        host.row("list_year", 3);
        host.click("button_next");
        host.until(CreateUserSkintypeActivity.class, 5000);
        assertEquals(3, DorsalorApplication.CurrentUser.Age);
    }
}
