package com.dallero.host;

import com.dallero.activities.ConsentActivity;
import com.dallero.activities.CoinTypeActivity;
import com.dallero.activities.CreateAccountActivity;
import com.dallero.activities.CreateUserActivity;
import com.dallero.activities.CreateUserSettingActivity;
import com.dallero.activities.CreateUserSkintypeActivity;
import com.dallero.activities.InfoActivity;
import com.dallero.activities.IntroActivity;
import com.dallero.activities.PlanningActivity;
import com.dallero.activities.SignInActivity;
import com.dallero.activities.StartActivity;
import com.dorsalor.suncoach.R;

/**
 * The user's way through the screens that many tests start from, from the app's launch.
 */
public final class Flows {
    private Flows() {
    }

    /** Launches the app, grants storage and location, and waits for the start screen. */
    public static Host startScreen() {
        Host host = Host.launch();
        host.setLocation(55.6761, 12.5683);
        String ok = host.app.getString(R.string.button_ok);
        host.dialog(ok);
        host.answerPermission(true);
        host.dialog(ok);
        host.answerPermission(true);
        host.until(StartActivity.class, 30000);
        return host;
    }

    /** From the start screen: consent, account, profile and skin type, up to the coin type. */
    public static void signUpToCoinType(Host host, String email, String password, String name, int age, int skinType) {
        host.click("button_sign_up");
        host.until(ConsentActivity.class, 5000);
        host.click("button_next");
        host.until(CreateAccountActivity.class, 5000);
        host.click("button_got_it");
        host.type("editText_mail", email);
        host.type("editText_password_one", password);
        host.type("editText_password_two", password);
        host.click("button_next");
        host.until(CreateUserActivity.class, 10000);
        host.type("editText_name", name);
        host.click("text_year_of_birth");
        host.row("list_year", age);
        host.click("button_next");
        host.until(CreateUserSkintypeActivity.class, 5000);
        host.click(new String[] {"image_skintype_one", "image_skintype_two", "image_skintype_three",
                "image_skintype_four", "image_skintype_five", "image_skintype_six"}[skinType - 1]);
        host.click("button_next");
        host.until(CoinTypeActivity.class, 5000);
    }

    /** A new account with its first user and no device, signed in, through the intro to plan-your-day. */
    public static PlanningActivity signUp(Host host, String email, String password, String name, int age, int skinType) {
        signUpToCoinType(host, email, password, name, age, skinType);
        host.click("layout_no_censor");
        host.click("button_next");
        host.until(CreateUserSettingActivity.class, 5000);
        host.click("button_next");
        host.until(InfoActivity.class, 5000);
        host.click("button_ok");
        host.until(IntroActivity.class, 30000);
        while (!host.shows("button_end_tutorial")) {
            host.swipe("view_pager", true);
        }
        host.click("button_end_tutorial");
        return host.until(PlanningActivity.class, 10000);
    }

    /** Signs in from the start screen with an e-mail and a password. */
    public static void signIn(Host host, String email, String password) {
        host.click("button_login");
        host.until(SignInActivity.class, 5000);
        host.type("edit_email", email);
        host.type("edit_password", password);
        host.click("button_sign_in");
    }

    // --- Added for the user jobs (edit, manage and switch users) ----------------------------

    /** Opens the side menu and chooses the item with this text. */
    public static void menu(Host host, String text) {
        host.click("image_menu");
        host.drawFrame();
        android.widget.ListView list = (android.widget.ListView) host.view("left_drawer");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((com.dallero.data.entity.ui.SideBarItem) list.getAdapter().getItem(i)).Text.equals(text)) {
                host.row("left_drawer", i);
                return;
            }
        }
        throw new AssertionError("no menu item " + text + "; the screen is " + host.describe());
    }

    /** From plan-your-day: Settings, Users, Add user, then the new user's profile steps, back to plan-your-day. */
    public static PlanningActivity addUser(Host host, String name, int age, int skinType, boolean one) {
        menu(host, host.app.getString(R.string.menu_item_settings));
        host.until(com.dallero.activities.SettingsActivity.class, 5000);
        host.click("button_edit_users");
        host.until(com.dallero.activities.EditUsersActivity.class, 5000);
        host.click("button_add");
        host.until(CreateUserActivity.class, 5000);
        host.type("editText_name", name);
        host.click("text_year_of_birth");
        host.row("list_year", age);
        host.click("button_next");
        host.until(CreateUserSkintypeActivity.class, 5000);
        host.click(new String[] {"image_skintype_one", "image_skintype_two", "image_skintype_three",
                "image_skintype_four", "image_skintype_five", "image_skintype_six"}[skinType - 1]);
        host.click("button_next");
        host.until(CoinTypeActivity.class, 5000);
        host.click(one ? "layout_sunsense_one" : "layout_no_censor");
        host.click("button_next");
        host.until(CreateUserSettingActivity.class, 5000);
        host.click("button_next");
        host.until(InfoActivity.class, 5000);
        host.click("button_ok");
        return host.until(PlanningActivity.class, 30000);
    }
}
