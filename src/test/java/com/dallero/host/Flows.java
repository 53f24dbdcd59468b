package com.dallero.host;

import android.bluetooth.BluetoothDevice;

import com.dallero.activities.CoinActivity;
import com.dallero.activities.ConnectActivity;
import com.dallero.activities.ConsentActivity;
import com.dallero.activities.CoinTypeActivity;
import com.dallero.activities.CreateAccountActivity;
import com.dallero.activities.CreateUserActivity;
import com.dallero.activities.CreateUserSettingActivity;
import com.dallero.activities.CreateUserSkintypeActivity;
import com.dallero.activities.EditUsersActivity;
import com.dallero.activities.InfoActivity;
import com.dallero.activities.IntroActivity;
import com.dallero.activities.PlanningActivity;
import com.dallero.activities.SettingsActivity;
import com.dallero.activities.SignInActivity;
import com.dallero.activities.StartActivity;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.common.LogonData;
import com.dallero.data.net.WebAccess;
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
        profileToCoinType(host, name, age, skinType);
    }

    /** On the profile screen: name, age and a simple skin type, on to the coin type. */
    private static void profileToCoinType(Host host, String name, int age, int skinType) {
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
        acceptAndEndIntro(host);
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

    /** From a main screen: Settings in the side menu, sign out, Yes; ends on the start screen. */
    public static void signOut(Host host) {
        host.menu(host.app.getString(R.string.menu_item_settings));
        host.until(SettingsActivity.class, 5000);
        host.click("button_sign_up_or_out");
        host.dialog(host.app.getString(R.string.button_yes));
        host.until(StartActivity.class, 5000);
    }

    // --- Consent, settings, info and intro ---

    /** The user deletes the account with the app on another phone: the backend forgets it and its sessions. */
    public static void deleteAccountElsewhere(Host host, String email, String password) throws Exception {
        WebAccess web = new WebAccess(host.app);
        LogonData logon = web.logon(email, password, Integer.parseInt(host.app.getString(R.string.app_id)));
        AccountData account = web.getAccount(logon.AccessToken, logon.SharedSecret);
        web.deleteAccount(logon.AccessToken, logon.SharedSecret, account.Users.get(0).UserUuid);
    }

    // --- Coin ---

    /**
     * The advertisement of a coin as the app reads it: the SunSense marker at bytes 5 to 8, the
     * day's dose in hundredths at bytes 19 and 20 (low byte first) and the ready-to-bond flag at 25.
     */
    public static byte[] coinAdvert(int doseHundredths, boolean readyToBond) {
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 26, (byte) 0xFF, (byte) 0x8A, 0x02, 0x43, 0x42};
        System.arraycopy(head, 0, record, 0, head.length);
        record[19] = (byte) doseHundredths;
        record[20] = (byte) (doseHundredths >> 8);
        record[25] = (byte) (readyToBond ? 1 : 0);
        return record;
    }

    /**
     * A new account whose first user pairs a SunSense Pro at sign-up, with the device's dose
     * alert on, through the intro to the coin screen. The coin's part is its advertisement and
     * its bond.
     */
    public static CoinActivity signUpWithPro(Host host, String email, String name, String mac) {
        signUpToCoinType(host, email, "sunshine1", name, 34, 3);
        host.click("layout_sunsense_pro");
        host.click("button_next");
        host.until(ConnectActivity.class, 5000);
        host.advertise(mac, "SunSense", coinAdvert(0, true));
        host.bondStateChanged(mac, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        host.bondStateChanged(mac, BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);
        host.until(CreateUserSettingActivity.class, 5000);
        host.click("image_coin_dose_alert");
        acceptAndEndIntro(host);
        return host.until(CoinActivity.class, 10000);
    }

    /**
     * A new account whose first user has a SunSense One, with the device's dose and reapply alerts
     * on if asked, through the intro to the coin screen.
     */
    public static CoinActivity signUpWithOne(Host host, String email, String name, int skinType, boolean alerts) {
        signUpToCoinType(host, email, "sunshine1", name, 34, skinType);
        host.click("layout_sunsense_one");
        host.click("button_next");
        host.until(CreateUserSettingActivity.class, 5000);
        if (alerts) {
            host.click("image_coin_dose_alert");
            host.click("image_coin_reapply_alert");
        }
        acceptAndEndIntro(host);
        return host.until(CoinActivity.class, 10000);
    }

    /** From the last sign-up screen: Next, accept the disclaimer, and through the intro. */
    public static void acceptAndEndIntro(Host host) {
        host.click("button_next");
        host.until(InfoActivity.class, 5000);
        host.click("button_ok");
        host.until(IntroActivity.class, 30000);
        while (!host.shows("button_end_tutorial")) {
            host.swipe("view_pager", true);
        }
        host.click("button_end_tutorial");
    }

    // --- Users ---

    /** From plan-your-day: Settings, Users, Add user, then the new user's profile steps, back to plan-your-day. */
    public static PlanningActivity addUser(Host host, String name, int age, int skinType, boolean one) {
        host.menu(host.app.getString(R.string.menu_item_settings));
        host.until(SettingsActivity.class, 5000);
        host.click("button_edit_users");
        host.until(EditUsersActivity.class, 5000);
        host.click("button_add");
        host.until(CreateUserActivity.class, 5000);
        profileToCoinType(host, name, age, skinType);
        host.click(one ? "layout_sunsense_one" : "layout_no_censor");
        host.click("button_next");
        host.until(CreateUserSettingActivity.class, 5000);
        host.click("button_next");
        host.until(InfoActivity.class, 5000);
        host.click("button_ok");
        return host.until(PlanningActivity.class, 30000);
    }
}
