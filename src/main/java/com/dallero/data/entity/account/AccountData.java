/*
 * Holds one account's settings and its list of UserData profiles, with lookups that scan Users in
 * order by UserUuid.
 */
package com.dallero.data.entity.account;

import com.dallero.utils.Utils;

import java.util.ArrayList;

public class AccountData {

    public String AccountUuid;
    public String Email = "";
    public int AccountType;
    public String Password;
    public boolean Backer;
    public boolean SunscreenAlert = true;
    public boolean ProtectionAlert = true;
    public boolean DailyReminder = true;
    public int SPF;
    public String DeviceNotificationToken;

    public ArrayList<UserData> Users;

    public ConsentData Consent;

    /**
     * Returns true only when Email is non-empty and Utils.isValidEmail rejects it; an empty Email
     * gives false.
     */
    public boolean isAnonymous() {
        return !this.Email.equals("") && !Utils.isValidEmail(this.Email);
    }

    public AccountData() {

    }

    /**
     * Counts entries until the first match, so duplicates resolve to the earliest one; returns -1
     * when nothing matches. Users must be non-null.
     */
    public int getUserIndex(String userUUID) {
        int i = 0;
        boolean found = false;
        for (UserData ud : Users) {
            if (ud.UserUuid.equals(userUUID)) {
                found = true;
                break;
            }
            i++;
        }

        if (found)
            return i;
        return -1;
    }

    /**
     * Same scan, returning the first matching UserData or null.
     */
    public UserData getUser(String userUUID)
    {
        for (UserData ud : Users) {
            if(ud.UserUuid.equals(userUUID))
                return ud;
        }

        return null;
    }
}
