/*
 * Profile data for one user of an account: identity, skin and tan values, device links and alert
 * switches. Every String field defaults to "", so equality checks on UserUuid do not meet a null
 * unless one is assigned.
 */
package com.dallero.data.entity.account;

public class UserData {
    public String UserUuid = "";
    public String Name = "";
    public int YearOfBirth = 0;
    public int Gender = 0;
    public int SkinType = 0;
    public int Age = 0;
    public int TanLevel = 0;
    public int Sensitivity = 0;
    public int ArmBandConnectionTimestamp = 0;
    public int Foto = 0;
    public String Photo = "";
    public String WristbandUUID = "";
    public boolean NewPhoto = false;
    public int DeviceType;
    public String CoinUUID = "";

    public double SkinTypeDecimal;

    public boolean SunscreenAlert;
    public boolean ProtectionAlert;
    public boolean DeviceDoseAlert;
    public boolean DeviceReapplyAlert;


    /**
     * The profile's string form is its Name alone.
     */
    @Override
    public String toString() {
        return this.Name;
    }

    /**
     * Maps SkinTypeDecimal to a graded label. For each whole type n, values in [n-0.2, n+0.2) give
     * "n", values in [n+0.2, n+0.5) give "n+", and values in [n+0.5, n+0.8) give the next type
     * with "-". For example, 2.3 gives "2+", 2.6 gives "3-", and 0.8 gives "1". Values below 0.8
     * give "-1", and values of 6.2 or more give "6+". NaN fails every comparison and also falls
     * through to "6+".
     */
    public String getSkinTypeSunSense() {
        if (SkinTypeDecimal < 0.8)
            return "-1";
        else if (SkinTypeDecimal >= 0.8 && SkinTypeDecimal < 1.2)
            return "1";
        else if (SkinTypeDecimal >= 1.2 && SkinTypeDecimal < 1.5)
            return "1+";

        else if (SkinTypeDecimal >= 1.5 && SkinTypeDecimal < 1.8)
            return "2-";
        else if (SkinTypeDecimal >= 1.8 && SkinTypeDecimal < 2.2)
            return "2";
        else if (SkinTypeDecimal >= 2.2 && SkinTypeDecimal < 2.5)
            return "2+";

        else if (SkinTypeDecimal >= 2.5 && SkinTypeDecimal < 2.8)
            return "3-";
        else if (SkinTypeDecimal >= 2.8 && SkinTypeDecimal < 3.2)
            return "3";
        else if (SkinTypeDecimal >= 3.2 && SkinTypeDecimal < 3.5)
            return "3+";

        else if (SkinTypeDecimal >= 3.5 && SkinTypeDecimal < 3.8)
            return "4-";
        else if (SkinTypeDecimal >= 3.8 && SkinTypeDecimal < 4.2)
            return "4";
        else if (SkinTypeDecimal >= 4.2 && SkinTypeDecimal < 4.5)
            return "4+";

        else if (SkinTypeDecimal >= 4.5 && SkinTypeDecimal < 4.8)
            return "5-";
        else if (SkinTypeDecimal >= 4.8 && SkinTypeDecimal < 5.2)
            return "5";
        else if (SkinTypeDecimal >= 5.2 && SkinTypeDecimal < 5.5)
            return "5+";

        else if (SkinTypeDecimal >= 5.5 && SkinTypeDecimal < 5.8)
            return "6-";
        else if (SkinTypeDecimal >= 5.8 && SkinTypeDecimal < 6.2)
            return "6";
        else
            return "6+";
    }
}
