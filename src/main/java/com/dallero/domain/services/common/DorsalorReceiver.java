/*
 * Broadcast receiver that turns alarm broadcasts into DorsalorService starts. It logs every
 * category, then picks the first matching category in a fixed order. That category is copied onto
 * a new service intent along with the extras it needs, and from Android O on the service is
 * started in the foreground. Categories that match no branch start nothing.
 */
package com.dallero.domain.services.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dallero.utils.Utils;

public class DorsalorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each category is both logged and written to the alarm file; the intent must carry
        // categories, since getCategories() returns null otherwise.
        for (String category : intent.getCategories()) {
            Utils.log("Dorsalor Receiver got " + category);
            Utils.writeToFile("alarm", null, "Dorsalor Receiver got " + category);
        }
        // Branches are tested in order and only the first hit runs, so an intent carrying both
        // DAILY and DOSE_ALARM starts only the DAILY work.
        if (intent.getCategories().contains("DAILY")) {
            Intent startServiceIntent = new Intent(context, DorsalorService.class);
            startServiceIntent.addCategory("DAILY");

            // Android O and later require startForegroundService for starts made from the
            // background; earlier versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
        } else if (intent.getCategories().contains("COIN_CLASSIC_ALARM")) {
            Intent startServiceIntent = new Intent(context, DorsalorService.class);
            startServiceIntent.addCategory("COIN_CLASSIC_ALARM");
            // The notification text and id are forwarded unchanged; a missing id arrives as -1.
            startServiceIntent.putExtra("TEXT", intent.getStringExtra("TEXT"));
            startServiceIntent.putExtra("NOTIFICATION_ID", intent.getIntExtra("NOTIFICATION_ID", -1));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
        } else if (intent.getCategories().contains("DOSE_ALARM")) {
            Intent startServiceIntent = new Intent(context, DorsalorService.class);
            startServiceIntent.addCategory("DOSE_ALARM");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
        } else if (intent.getCategories().contains("PROTECTION_ALERT")) {
            Intent startServiceIntent = new Intent(context, DorsalorService.class);
            startServiceIntent.addCategory("PROTECTION_ALERT");
            // The flags default to false when the sender left them out.
            startServiceIntent.putExtra("IS_SHADOW", intent.getBooleanExtra("IS_SHADOW", false));
            startServiceIntent.putExtra("IS_LAST", intent.getBooleanExtra("IS_LAST", false));
            startServiceIntent.putExtra("IS_NOW", intent.getBooleanExtra("IS_NOW", false));
            // A missing id falls back to the fixed value 98989898, so every protection alert sent
            // without one shares that id.
            startServiceIntent.putExtra("NOTIFICATION_ID", intent.getIntExtra("NOTIFICATION_ID", 98989898));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
        } else if (intent.getCategories().contains("SUNSCREEN_ALERT")) {
            Intent startServiceIntent = new Intent(context, DorsalorService.class);
            startServiceIntent.addCategory("SUNSCREEN_ALERT");
            startServiceIntent.putExtra("IS_FIRST", intent.getBooleanExtra("IS_FIRST", false));
            // The protections list is copied as is and is null when the sender left it out.
            startServiceIntent.putIntegerArrayListExtra("PROTECTIONS", intent.getIntegerArrayListExtra("PROTECTIONS"));
            // Sunscreen alerts fall back to their own fixed id, distinct from the protection alert
            // default.
            startServiceIntent.putExtra("NOTIFICATION_ID", intent.getIntExtra("NOTIFICATION_ID", 67676767));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
        } else if (intent.getCategories().contains("DOWNLOAD_UV_DATA")) {
            Intent startServiceIntent = new Intent(context, DorsalorService.class);
            startServiceIntent.addCategory("DOWNLOAD_UV_DATA");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
        } else if (intent.getCategories().contains("DOWNLOAD_SETTINGS")) {
            Intent startServiceIntent = new Intent(context, DorsalorService.class);
            startServiceIntent.addCategory("DOWNLOAD_SETTINGS");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startServiceIntent);
            } else {
                context.startService(startServiceIntent);
            }
        }
    }
}
