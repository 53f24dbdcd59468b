/*
 * Schedules, cancels and posts the app's local reminders. Each scheduling method builds a
 * broadcast PendingIntent for DorsalorReceiver with a category and extras, sets it with
 * AlarmManager and stores a JSON record of the same fields under a per-type preference key.
 * deleteNotificationsByType reads those records back, rebuilds matching PendingIntents to cancel
 * them and drops the key. saveNotifications and saveSunSenseNotifications hold
 * DorsalorApplication.LockSchedule while they clear and rebuild their alarms from the day's
 * intervals and UV data. The alert methods turn alarm extras into text for makeNotification, and
 * checkIfDoseExceeded raises 75% and 95% dose alerts at most once per user per day.
 */
package com.dallero.domain.services.alarm;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v7.app.NotificationCompat;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.activities.CoinActivity;
import com.dallero.activities.DoseAlertActivity;
import com.dallero.activities.PlanningActivity;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.coin.Interval;
import com.dallero.data.entity.uv.CalculationResult;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.repository.AccountRepository;
import com.dallero.data.repository.CoinIntervalRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.data.repository.IntervalRepository;
import com.dallero.data.repository.PreferenceRepository;
import com.dallero.data.repository.SettingRepository;
import com.dallero.data.repository.UvRepository;
import com.dallero.domain.services.common.DorsalorJobService;
import com.dallero.domain.services.common.DorsalorReceiver;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields and only static methods. Everything it schedules lives in AlarmManager,
 * JobScheduler and the stored JSON records, so cancelling a type goes through those records rather
 * than through anything held here.
 */
public class DorsalorAlarms {


    /**
     * For each account user who has coin intervals today and a type 1 device, it schedules up to
     * two alarms. With DeviceDoseAlert set, it adds dose check alarms at 90% and 100% of the time
     * until the SPF-adjusted daily maximum is reached. With DeviceReapplyAlert set, it adds a
     * first sunscreen alarm plus reapply alarms every 2 hours. Without UV data info or an account,
     * it only cancels the old coin classic alarms.
     */
    public static void saveSunSenseNotifications(Context context) {
        // saveNotifications locks the same object, so within the process the two
        // cancel-and-rebuild passes never run at once and cannot interleave their deletes and
        // additions.
        synchronized (DorsalorApplication.LockSchedule) {
            // remove previously scheduled coin classic alerts
            deleteNotificationsByType(context, GlobalConstants.NOTIFICATION_COIN_CLASSIC_PROTECTION);
            deleteNotificationsByType(context, GlobalConstants.NOTIFICATION_COIN_CLASSIC_90);

            UvRepository uvRepository = new UvRepository(context);
            UtilsSharedPreferences usp = new UtilsSharedPreferences(context);
            // Falls back to clear-sky UV when no plan UV type has been stored.
            int planUv = usp.getInt(GlobalConstants.PREF_KEY_PLAN_UV, GlobalConstants.UV_TYPE_CLEAR_SKY);
            // Read once before the user loop. Once a user without SPF products sets it to true
            // below, it stays true for every later user in the same pass.
            boolean noSPFProduct = usp.getBoolean(GlobalConstants.PREF_KEY_NO_SPF, false);
            UserData user;
            ArrayList<Integer> products = null;
            AccountRepository accRepository = new AccountRepository(context);
            AccountData account = accRepository.getAccount();
            CoinIntervalRepository coinIntervalRepository = new CoinIntervalRepository(DataAccess.Database, context, DorsalorApplication.LockDB);
            SettingRepository sr = new SettingRepository(DataAccess.Database, context, DorsalorApplication.LockDB);

            ArrayList<IInterval> intervals = null;
            UVDataInfo uvInfo = uvRepository.getUVDataInfo();

            if (uvInfo != null && account != null) {
                // Carries across users, so each user's reapply alarms get counters after the
                // previous user's and therefore distinct request codes in setupSunscreenAlarm.
                int reapplyOffset = 0;
                for (UserData u : account.Users) {
                    user = u;

                    // Users without intervals for today get no alarms; their earlier ones were
                    // already cancelled above.
                    intervals = coinIntervalRepository.getIntervals(Utils.getCurrentDate(), user.UserUuid);
                    if (intervals.size() > 0) {
                        // device type 1: coin classic
                        if (user.DeviceType == 1 && user.DeviceDoseAlert) {
                            UVDataManager.clearSEDoseCache();
                            UVDataManager.resetLevels();

                            // The daily maximum is scaled by the first SPF product and the quality
                            // apply factor. Example: a maximum of 2.0 with a first product of 30
                            // becomes 60 times the factor. With no products the multiplier is 1
                            // and the factor is taken for the no-SPF case.
                            float userDailyMax = UVDataManager.getSEDDailyMax(context, user);
                            if (noSPFProduct) {
                                userDailyMax = (1.0f * userDailyMax) * UVDataManager.getQualityApplyFactor(noSPFProduct);
                            } else {
                                products = UVDataManager.getSPFProducts(context, account.SPF);
                                float factor = 1;
                                if (products.size() > 0) {
                                    factor = products.get(0);
                                }
                                if (products.size() == 0) {
                                    noSPFProduct = true;
                                }
                                userDailyMax = (factor * userDailyMax) * UVDataManager.getQualityApplyFactor(noSPFProduct);
                            }
                            Utils.log("USER MAX " + userDailyMax);

                            // Only the first interval's start is used: the loop breaks after one
                            // pass, and stop begins equal to start. An empty list would leave both
                            // at 0, but the size check above rules that out.
                            float start = 0;
                            float stop = 0;
                            for (IInterval ii : intervals) {
                                start = ii.getStartTotalMinutes();
                                stop = start;
                                break;
                            }

                            float lastStop = start;
                            // Grows the window in 15-minute steps from the start, computing the
                            // dose from the 15-minute UV data, and keeps the last end whose dose
                            // stayed within the maximum. Example: with start 600 (10:00), if the
                            // dose first exceeds the maximum at 720, stop falls back to 705. If
                            // the very first step already exceeds it, stop equals start and both
                            // alarms land on the start. If the window passes 1440 minutes first,
                            // stop keeps that value beyond midnight.
                            for (int i = 0; i < 24 * 4; i++) {
                                stop = stop + 15;

                                float dosis = UVDataManager.calculateSEDose("NORMAL ",
                                        uvInfo.Data15, start, stop, planUv);

                                if (dosis > userDailyMax) {
                                    stop = lastStop; // one step back
                                    break;
                                }

                                if (stop > 24 * 60) {
                                    break;
                                }
                                lastStop = stop;
                            }

                            //
                            // determine 90%
                            //
                            float minutes = stop - start;
                            // Example with start 600 and stop 705: minutes is 105 and 90% of it is
                            // 94.5, so the first alarm time is 694.5 minutes after midnight and
                            // the second is 705.
                            float full = 1.0f * minutes;
                            float full90Percent = 0.9f * minutes;
                            float time90 = start + full90Percent;
                            String timeText90 = Utils.toClockTime(time90);
                            String timeText = Utils.toClockTime(start + full);

                            Utils.log("Dosis for 90% " + timeText90 + " 100% " + timeText);

                            // Each user gets two ids from their position in the users list: user 0
                            // gets 90909090 and 90909091, and user 1 gets 90909092 and 90909093.
                            // setupCoinClassicAlarm drops either time if it is in the past or
                            // outside hours 7 to 19.
                            setupCoinClassicAlarm(context, Utils.parseToCalendarWithTime(Utils.getCurrentDate() + " " + Utils.toClockTime(time90) + ":00").getTimeInMillis(), "Please check your UV-dose on your unit display. Adjust your sun watch if necessary.", 90909090 + 2 * account.Users.indexOf(u));
                            setupCoinClassicAlarm(context, Utils.parseToCalendarWithTime(Utils.getCurrentDate() + " " + Utils.toClockTime(start + full) + ":00").getTimeInMillis(), "Please check your UV-dose on your unit display. Adjust your sun watch if necessary.", 90909091 + 2 * account.Users.indexOf(u));

                        }

                        // Independent of the dose alarms: a user can have both, either or none.
                        if (user.DeviceType == 1 && user.DeviceReapplyAlert) {
                            // The plan environment preference, defaulting to land, selects both
                            // the reflection and the diffuse factor passed to the calculation.
                            double reflectionFactor = sr.getReflectionFactor(usp.getInt(GlobalConstants.PREF_KEY_PLAN_ENVIRONMENT, GlobalConstants.REFLECTION_TYPE_LAND));
                            double diffuseFactor = sr.getDiffuseFactor(usp.getInt(GlobalConstants.PREF_KEY_PLAN_ENVIRONMENT, GlobalConstants.REFLECTION_TYPE_LAND));


                            UVDataInfo reapplyUvInfo = uvRepository.getUVDataInfo();

                            UVDataManager.clearSEDoseCache();
                            UVDataManager.resetLevels();

                            products = UVDataManager.getSPFProducts(context, account.SPF);
                            float userDailyMax = UVDataManager.getSEDDailyMax(context, user);


                            // The sunscreen alarms below are set only when this calculation needs
                            // a positive SPF for these intervals.
                            CalculationResult rc = UVDataManager.calculate(context, intervals, reapplyUvInfo.Data15, planUv, (float) reflectionFactor, user, products, false, userDailyMax, (float) diffuseFactor, false);

                            if (rc.SPF > 0) {
                                // ii0 is the first and ii1 the last interval in list order;
                                // together they bound the reapply window.
                                IInterval ii0 = intervals.get(0);
                                IInterval ii1 = intervals.get(intervals.size() - 1);

                                ArrayList<Integer> warnings = UVDataManager.calculateProtections(user, planUv, (float) reflectionFactor, intervals, reapplyUvInfo.Data15);

                                // The first alarm goes 15 minutes before the first interval
                                // starts. A start of 540 gives 525 minutes, which is 08:45.
                                String timeStemp = Utils.getCurrentDate() + " " + Utils.toClockTime(ii0.getStartTotalMinutes() - 15) + ":00";
                                Calendar cal = Utils.parseToCalendarWithTime(timeStemp);

                                // The first alarm takes counter reapplyOffset. setupSunscreenAlarm
                                // adds 500 for it, so it does not collide with the reapply
                                // counters that start at the same value.
                                setupSunscreenAlarm(context, cal.getTimeInMillis(), true, warnings, reapplyOffset, "COIN_CLASSIC_PROTECTION");

                                int breakTime = 120;
                                int numberOfAlarms = 0;
                                // Reapply alarms fire every 120 minutes, starting 2 hours after
                                // the first start and strictly before the last stop. Example:
                                // start 540 and stop 900 give alarms at 660 and 780 (11:00 and
                                // 13:00); 900 itself is excluded. A window of 120 minutes or less
                                // gives no reapply alarms.
                                for (int i = (int) ii0.getStartTotalMinutes() + 120; i < (int) ii1.getStopTotalMinutes(); i = i + breakTime) {
                                    // add coin classic reapply alerts
                                    timeStemp = Utils.getCurrentDate() + " " + Utils.toClockTime(i) + ":00";
                                    cal = Utils.parseToCalendarWithTime(timeStemp);
                                    setupSunscreenAlarm(context, cal.getTimeInMillis(), false, null, reapplyOffset + numberOfAlarms, "COIN_CLASSIC_PROTECTION");
                                    numberOfAlarms++;
                                }
                                // Skips one counter past this user's alarms, so the next user's
                                // first and reapply alarms start at fresh counters.
                                reapplyOffset += numberOfAlarms + 1;
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the phone-based alerts for the first account user only. It schedules the daily
     * reminder if enabled. Then, for today and tomorrow, it sets protection alarms (before shade
     * periods and before interval ends) and sunscreen alarms (one before the first interval, then
     * every 2 hours). protectionOffset and sunscreenOffset carry counters from today into
     * tomorrow, so the two days' alarms get different ids.
     */
    public static void saveNotifications(Context context) {
        synchronized (DorsalorApplication.LockSchedule) {
            UserData user = null;
            IntervalRepository ir = new IntervalRepository(context);
            ArrayList<String> days = new ArrayList<>();
            ArrayList<Integer> products = null;
            ArrayList<IInterval> intervals1 = null;
            IInterval interval0 = null;
            IInterval interval1 = null;
            Calendar now = null;

            int counter = 0;
            int breakTime = 0;
            int protectionOffset = 0;
            int sunscreenOffset = 0;

            String timeStemp = null;

            Calendar cal = null;

            double diffuseFactor = 0;
            UVDataInfo uvInfo = null;
            CalculationResult rc = null;

            ArrayList<Integer> warnings = null;

            SettingRepository sr = new SettingRepository(DataAccess.Database, context, DorsalorApplication.LockDB);

            AccountRepository accRepository = new AccountRepository(context);
            UvRepository uvRepository = new UvRepository(context);
            UtilsSharedPreferences usp = new UtilsSharedPreferences(context);
            AccountData account = accRepository.getAccount();
            if (account != null) {
                if (account.Users != null && account.Users.size() > 0) {
                    // Only the first user's data drives these alerts; other users are not read
                    // here.
                    user = account.Users.get(0);
                }
                if (user != null) {
                    days.add(Utils.getCurrentDate());
                    days.add(Utils.getTomorrow());

                    Utils.log("saveNotifications D " + account.DailyReminder + " P " + account.ProtectionAlert + " S " + account.SunscreenAlert);

                    if (account.DailyReminder) {
                        setupDailyAlarm(context);
                    }

                    // Both types are cancelled even when their alerts are now switched off, so
                    // disabling an alert type removes its pending alarms on the next pass.
                    deleteNotificationsByType(context, GlobalConstants.NOTIFICATION_SUNSCREEN);
                    deleteNotificationsByType(context, GlobalConstants.NOTIFICATION_PROTECTION);

                    // Captured once, so today and tomorrow are judged against the same moment.
                    now = Calendar.getInstance();

                    // save protection alerts
                    for (String date : days) {
                        breakTime = 0;
                        counter = 0;
                        timeStemp = null;
                        cal = null;
                        intervals1 = new ArrayList<>();
                        interval0 = null;
                        // Copied into an ArrayList<IInterval> because the calculation methods take
                        // that type, and an ArrayList<Interval> cannot be passed where it is
                        // expected.
                        ArrayList<Interval> intvls = ir.getIntervals(date);
                        for (Interval i : intvls) {
                            intervals1.add(i);
                        }


                        if (intervals1.size() > 0) {
                            if (account.ProtectionAlert) {
                                counter = 0;
                                // counter is the interval's position within the day. Together with
                                // protectionOffset, it gives each interval its own request codes.
                                for (IInterval i : intervals1) {

                                    // Intervals that have already ended get no alarm. counter
                                    // still advances for them, so each interval keeps the id of
                                    // its position in the day, after the ids of earlier days.
                                    if (i.getStopAsCalendar().getTimeInMillis() >= now.getTimeInMillis()) {
                                        // Only intervals with shade minutes get the extra shade
                                        // alarm; every interval that has not yet ended gets the
                                        // end alarm below.
                                        if (i.getShadowMinutes() > 0) {
                                            // The shade alarm time is 15 minutes before the shade
                                            // starts on the given date.
                                            timeStemp = date + " " + Utils.toClockTime(i.getStartShadowTotalMinutes() - 15) + ":00";
                                            cal = Utils.parseToCalendarWithTime(timeStemp);

                                            // future alarm
                                            if (i.getShadowStartAsCalendar().getTimeInMillis() >= now.getTimeInMillis() + 15 * 60 * 1000) {
                                                // When the shade start is more than 15 minutes away,
                                                // the alarm fires 15 minutes ahead as usual.
                                                setupProtectionAlarm(context, cal.getTimeInMillis(), true, false, protectionOffset + counter, false);
                                            }
                                            // caught up alarm
                                            else if (i.getShadowStartAsCalendar().getTimeInMillis() < now.getTimeInMillis() + 15 * 60 * 1000) {
                                                // When the shade start is within 15 minutes or
                                                // already past, the alarm is set at the shade start
                                                // itself with isNow. Example: now 10:00 and shade at
                                                // 10:10 give an alarm at 10:10. A shade start
                                                // already in the past is dropped by
                                                // setupProtectionAlarm.
                                                setupProtectionAlarm(context, i.getShadowStartAsCalendar().getTimeInMillis(), true, false, protectionOffset + counter, true);
                                            }

                                        }
                                        // The end alarm comes 15 minutes before the interval
                                        // stops. isLast is true only for the day's final interval
                                        // by list position, and it selects a different text when
                                        // the alarm fires.
                                        breakTime = 15;
                                        boolean isLast = intervals1.size() - 1 == counter;
                                        timeStemp = date + " " + Utils.toClockTime(i.getStopTotalMinutes() - breakTime) + ":00";
                                        cal = Utils.parseToCalendarWithTime(timeStemp);
                                        setupProtectionAlarm(context, cal.getTimeInMillis(), false, isLast, protectionOffset + counter, false);
                                    }
                                    counter++;
                                }
                            }


                            // Advances by the whole day's interval count, even when protection
                            // alerts are off, so tomorrow's counters follow today's positions.
                            // Example: 3 intervals today make tomorrow's first interval counter 3.
                            protectionOffset += intervals1.size();

                            // save sunscreen alerts
                            if (account.SunscreenAlert && uvRepository.getUVDataInfo() != null) {
                                // The factors and the plan UV type come from preferences and are
                                // the same for both days.
                                double reflectionFactor = sr.getReflectionFactor(usp.getInt(GlobalConstants.PREF_KEY_PLAN_ENVIRONMENT, GlobalConstants.REFLECTION_TYPE_LAND));
                                diffuseFactor = sr.getDiffuseFactor(usp.getInt(GlobalConstants.PREF_KEY_PLAN_ENVIRONMENT, GlobalConstants.REFLECTION_TYPE_LAND));
                                int uvType = usp.getInt(GlobalConstants.PREF_KEY_PLAN_UV, GlobalConstants.UV_TYPE_CLEAR_SKY);

                                uvInfo = uvRepository.getUVDataInfo();

                                UVDataManager.clearSEDoseCache();
                                UVDataManager.resetLevels();

                                products = UVDataManager.getSPFProducts(context, account.SPF);
                                float userDailyMax = UVDataManager.getSEDDailyMax(context, user);

                                // Uses the first user and the day's full interval list; only a
                                // positive SPF produces alarms.
                                rc = UVDataManager.calculate(context, intervals1, uvInfo.Data15, uvType, (float) reflectionFactor, user, products, false, userDailyMax, (float) diffuseFactor, false);

                                if (rc.SPF > 0) {
                                    interval0 = intervals1.get(0);
                                    interval1 = intervals1.get(intervals1.size() - 1);

                                    warnings = UVDataManager.calculateProtections(user, uvType, (float) reflectionFactor, intervals1, uvInfo.Data15);

                                    // Uses the same 15-minutes-before rule as the coin classic
                                    // first alarm, applied to the given date.
                                    timeStemp = date + " " + Utils.toClockTime(interval0.getStartTotalMinutes() - 15) + ":00";
                                    cal = Utils.parseToCalendarWithTime(timeStemp);


                                    // The day's first alarm uses sunscreenOffset; the +500 in
                                    // setupSunscreenAlarm keeps it apart from the reapply
                                    // counters.
                                    setupSunscreenAlarm(context, cal.getTimeInMillis(), true, warnings, sunscreenOffset, "SUNSCREEN_ALERT");

                                    breakTime = 120;
                                    counter = sunscreenOffset;
                                    // Same 120-minute reapply schedule as for coin classic units,
                                    // with counter continuing after the earlier days' alarms.
                                    for (int i = (int) interval0.getStartTotalMinutes() + 120; i < (int) interval1.getStopTotalMinutes(); i = i + breakTime) {

                                        timeStemp = date + " " + Utils.toClockTime(i) + ":00";
                                        cal = Utils.parseToCalendarWithTime(timeStemp);

                                        setupSunscreenAlarm(context, cal.getTimeInMillis(), false, null, counter, "SUNSCREEN_ALERT");
                                        counter++;
                                    }
                                    // One counter is skipped past the last reapply alarm. Example:
                                    // today's first alarm uses 0 and its reapply alarms use 0 and
                                    // 1, so counter ends at 2 and tomorrow starts at 3. On a day
                                    // whose SPF is 0, sunscreenOffset stays unchanged.
                                    sunscreenOffset = counter + 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Schedules one sunscreen or coin classic reapply alarm and records it so it can be cancelled
     * later. Both types send the SUNSCREEN_ALERT category; notificationType only picks the id
     * range and the preference key. Times in the past or outside hours 7 to 19 are neither
     * scheduled nor recorded.
     */
    public static void setupSunscreenAlarm(Context context, long millis, boolean isFirst, ArrayList<Integer> warnings, int counter, String notificationType) {

        // The request code doubles as the notification id, so every alarm needs a distinct number.
        // Reapply alarms take 181818 plus their index, and the first alarm of a day adds 500:
        // counter 0 gives 182318 for the first alarm and 181818 for the first reapply. An index of
        // 500 or more would reach the first-alarm range. COIN_CLASSIC_PROTECTION alarms add 1000,
        // so they never share a request code with the sunscreen alerts.
        int notificationId = 181818 + (counter);
        if (isFirst) {
            notificationId = notificationId + 500;
        }
        if (notificationType.equals("COIN_CLASSIC_PROTECTION")) {
            notificationId = notificationId + 1000;
        }


        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
        exactScheduledIntent.addCategory("SUNSCREEN_ALERT");
        exactScheduledIntent.putExtra("NOTIFICATION_ID", notificationId);

        exactScheduledIntent.putExtra("IS_FIRST", isFirst);
        exactScheduledIntent.putIntegerArrayListExtra("PROTECTIONS", warnings);

        // With flags 0, getBroadcast returns any existing PendingIntent with the same request code
        // and an intent equal apart from extras. AlarmManager.set replaces an alarm for an equal
        // PendingIntent, so one id holds at most one pending alarm.
        PendingIntent exactScheduledPendingIntent = PendingIntent.getBroadcast(context, notificationId, exactScheduledIntent, 0);

        long nowInMilliseconds = Calendar.getInstance().getTimeInMillis();
        // is there an exact scheduled task which hasn't been executed today yet?
        if (cal.getTimeInMillis() > nowInMilliseconds) {
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            // The hour check is inclusive: 19:59 passes, while 20:00 and 06:59 do not.
            if (hour >= 7 && hour <= 19) {
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), exactScheduledPendingIntent);

                StringBuilder sb = new StringBuilder();
                if (warnings != null) {
                    for (Integer protect : warnings) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }

                        sb.append("" + protect);
                    }
                }

                PreferenceRepository pr = new PreferenceRepository(context);
                new DataAccess(context);
                // The record holds the same category, id, flag and protections as the intent, so
                // getPendingIntentFromSunscreenAlarm can rebuild a matching PendingIntent; null
                // warnings become an empty array. TIME is read only by the listing methods.
                String text = "{\"CATEGORY\":\"SUNSCREEN_ALERT\",\"TIME\":\"" + Utils.showDateTime(cal) + "\",\"NOTIFICATION_ID\":" + notificationId + ",\"IS_FIRST\":" + isFirst + ",\"PROTECTIONS\":[" + sb + "]}";
                // A separate key per type lets saveSunSenseNotifications cancel coin classic
                // alarms without touching the phone-based sunscreen alarms, and the other way
                // round.
                if (notificationType.equals("COIN_CLASSIC_PROTECTION")) {
                    pr.addPreference(GlobalConstants.NOTIFICATION_COIN_CLASSIC_PROTECTION, text, UtilsSharedPreferences.TYPE_STRING, false);
                } else {
                    pr.addPreference(GlobalConstants.NOTIFICATION_SUNSCREEN, text, UtilsSharedPreferences.TYPE_STRING, false);
                }
                Utils.log("ADDED " + text);

            } else {
                Utils.log("Ignored by timestamp range 7 - 19");
            }
        }
    }

    /**
     * The argument is a preference key, not a time: it selects both the stored records and the
     * rebuild method that reads them. Each record's PendingIntent is recreated and cancelled, then
     * the key is deleted, even when it had no records. A key matching none of the branches cancels
     * nothing but is still deleted.
     */
    public static void deleteNotificationsByType(Context context, String time) {
        PreferenceRepository pr = new PreferenceRepository(context);
        ArrayList<String> prefs = pr.getPreferences(time);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (prefs != null) {
            Utils.log("NOTIFICATIONS SIZE " + prefs.size());
            for (String text : prefs) {
                Utils.log("DELETED " + text);

                if (time.equals(GlobalConstants.NOTIFICATION_SUNSCREEN)) {
                    PendingIntent pi = getPendingIntentFromSunscreenAlarm(context, text);
                    am.cancel(pi);
                } else if (time.equals(GlobalConstants.NOTIFICATION_PROTECTION)) {
                    PendingIntent pi = getPendingIntentFromProtectionAlarm(context, text);
                    am.cancel(pi);
                } else if (time.equals(GlobalConstants.NOTIFICATION_DAILY)) {
                    PendingIntent pi = getPendingIntentFromDailyReminder(context, text);
                    am.cancel(pi);
                } else if (time.equals(GlobalConstants.NOTIFICATION_COIN_CLASSIC_90)) {
                    PendingIntent pi = getPendingIntentFromCoinClassicAlarm(context, text);
                    am.cancel(pi);
                } else if (time.equals(GlobalConstants.NOTIFICATION_COIN_CLASSIC_PROTECTION)) {
                    // Coin classic protection records use the sunscreen record format, so the same
                    // rebuild serves both.
                    PendingIntent pi = getPendingIntentFromSunscreenAlarm(context, text);
                    am.cancel(pi);
                }
            }
        }
        pr.deletePreference(time);
    }

    /**
     * Recreates the PendingIntent of a sunscreen-format record. The stored CATEGORY, and
     * NOTIFICATION_ID as the request code, are what make it match the scheduled one. An empty
     * PROTECTIONS array becomes a null list, as the reapply alarms were scheduled with. Malformed
     * JSON or a missing field is logged and gives null.
     */
    private static PendingIntent getPendingIntentFromSunscreenAlarm(Context context, String text) {
        PendingIntent pi = null;
        try {
            JSONObject jo = new JSONObject(text);
            String category = jo.getString("CATEGORY");
            int notificationId = jo.getInt("NOTIFICATION_ID");
            boolean isFirst = jo.getBoolean("IS_FIRST");

            ArrayList<Integer> protections = null;
            JSONArray array = jo.getJSONArray("PROTECTIONS");
            if (array.length() > 0) {
                protections = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    int protect = array.getInt(i);
                    protections.add(protect);
                }
            }

            Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
            exactScheduledIntent.addCategory(category);
            exactScheduledIntent.putExtra("NOTIFICATION_ID", notificationId);

            exactScheduledIntent.putExtra("IS_FIRST", isFirst);
            exactScheduledIntent.putIntegerArrayListExtra("PROTECTIONS", protections);

            pi = PendingIntent.getBroadcast(context, notificationId, exactScheduledIntent, 0);
        } catch (Exception ex) {
            Utils.log("Failed to create pending intent from " + text);
        }
        return pi;
    }

    /**
     * Same rebuild for protection records, restoring the shade, last and now flags under the
     * stored id.
     */
    private static PendingIntent getPendingIntentFromProtectionAlarm(Context context, String text) {
        PendingIntent pi = null;
        try {
            JSONObject jo = new JSONObject(text);
            String category = jo.getString("CATEGORY");
            int notificationId = jo.getInt("NOTIFICATION_ID");
            boolean isShadow = jo.getBoolean("IS_SHADOW");
            boolean isLast = jo.getBoolean("IS_LAST");

            boolean isNow = jo.getBoolean("IS_NOW");

            Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
            exactScheduledIntent.addCategory(category);
            exactScheduledIntent.putExtra("NOTIFICATION_ID", notificationId);
            exactScheduledIntent.putExtra("IS_SHADOW", isShadow);
            exactScheduledIntent.putExtra("IS_LAST", isLast);
            exactScheduledIntent.putExtra("IS_NOW", isNow);

            pi = PendingIntent.getBroadcast(context, notificationId, exactScheduledIntent, 0);
        } catch (Exception ex) {
            Utils.log("Failed to create pending intent from " + text);
        }
        return pi;
    }

    /**
     * Same rebuild for the coin classic dose records, restoring the message text under the stored
     * id.
     */
    private static PendingIntent getPendingIntentFromCoinClassicAlarm(Context context, String text) {
        PendingIntent pi = null;
        try {
            JSONObject jo = new JSONObject(text);
            String category = jo.getString("CATEGORY");
            int notificationId = jo.getInt("NOTIFICATION_ID");

            String t = jo.getString("TEXT");

            Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
            exactScheduledIntent.addCategory(category);
            exactScheduledIntent.putExtra("NOTIFICATION_ID", notificationId);
            exactScheduledIntent.putExtra("TEXT", t);

            pi = PendingIntent.getBroadcast(context, notificationId, exactScheduledIntent, 0);
        } catch (Exception ex) {
            Utils.log("Failed to create pending intent from " + text);
        }
        return pi;
    }

    /**
     * The daily reminder always uses REQUEST_CODE_ALARM_DAILY, so only the category is needed from
     * the record.
     */
    private static PendingIntent getPendingIntentFromDailyReminder(Context context, String text) {
        PendingIntent pi = null;
        try {
            JSONObject jo = new JSONObject(text);
            String category = jo.getString("CATEGORY");

            Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
            exactScheduledIntent.addCategory(category);

            pi = PendingIntent.getBroadcast(context, GlobalConstants.REQUEST_CODE_ALARM_DAILY, exactScheduledIntent, 0);
        } catch (Exception ex) {
            Utils.log("Failed to create pending intent from " + text);
        }
        return pi;
    }

    /**
     * Schedules one coin classic dose check alarm with the caller's id and message. Times in the
     * past or outside hours 7 to 19 are skipped without a record. Scheduled alarms are recorded
     * under NOTIFICATION_COIN_CLASSIC_90 together with their text, for later cancellation.
     */
    public static void setupCoinClassicAlarm(Context context, long millis, String text, int notificationId) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
        exactScheduledIntent.addCategory("COIN_CLASSIC_ALARM");
        exactScheduledIntent.putExtra("NOTIFICATION_ID", notificationId);

        exactScheduledIntent.putExtra("TEXT", text);

        PendingIntent exactScheduledPendingIntent = PendingIntent.getBroadcast(context, notificationId, exactScheduledIntent, 0);

        long nowInMilliseconds = Calendar.getInstance().getTimeInMillis();

        // is there an exact scheduled task which hasn't been executed today yet?
        if (cal.getTimeInMillis() > nowInMilliseconds) {
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour >= 7 && hour <= 19) {
                Utils.log("Fire dose alert for at " + Utils.showDateTime(cal));
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), exactScheduledPendingIntent);

                PreferenceRepository pr = new PreferenceRepository(context);
                String pText = "{\"CATEGORY\":\"COIN_CLASSIC_ALARM\",\"TIME\":\"" + Utils.showDateTime(cal) + "\",\"NOTIFICATION_ID\":" + notificationId + ",\"TEXT\":\"" + text + "\"}";
                pr.addPreference(GlobalConstants.NOTIFICATION_COIN_CLASSIC_90, pText, UtilsSharedPreferences.TYPE_STRING, false);
                Utils.log("ADDED " + pText);
            } else {
                Utils.log("Ignored by timestamp range 7 - 19");
            }
        }
    }

    /**
     * Schedules one protection alarm. Its id is 786959 plus counter, with 500 more for shade
     * alarms: counter 2 gives 786961 for the end alarm and 787461 for the shade alarm. Past times
     * and times outside hours 7 to 19 are skipped and not recorded.
     */
    public static void setupProtectionAlarm(Context context, long millis, boolean isShadow, boolean isLast, int counter, boolean isNow) {

        int notificationId = 786959 + (counter);
        if (isShadow) {
            notificationId = notificationId + 500;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
        exactScheduledIntent.addCategory("PROTECTION_ALERT");

        exactScheduledIntent.putExtra("IS_SHADOW", isShadow);
        exactScheduledIntent.putExtra("IS_LAST", isLast);
        exactScheduledIntent.putExtra("IS_NOW", isNow);

        exactScheduledIntent.putExtra("NOTIFICATION_ID", notificationId);

        PendingIntent exactScheduledPendingIntent = PendingIntent.getBroadcast(context, notificationId, exactScheduledIntent, 0);

        long nowInMilliseconds = Calendar.getInstance().getTimeInMillis();
        // is there an exact scheduled task which hasn't been executed today yet?
        if (cal.getTimeInMillis() > nowInMilliseconds) {
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if (hour >= 7 && hour <= 19) {
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), exactScheduledPendingIntent);

                PreferenceRepository pr = new PreferenceRepository(context);
                // Stores the three flags and the id so getPendingIntentFromProtectionAlarm can
                // rebuild the same PendingIntent.
                String text = "{\"CATEGORY\":\"PROTECTION_ALERT\",\"TIME\":\"" + Utils.showDateTime(cal) + "\",\"NOTIFICATION_ID\":" + notificationId + ",\"IS_SHADOW\":" + isShadow + ",\"IS_LAST\":" + isLast + ",\"IS_NOW\":" + isNow + "}";
                pr.addPreference(GlobalConstants.NOTIFICATION_PROTECTION, text, UtilsSharedPreferences.TYPE_STRING, false);
                Utils.log("ADDED " + text);

            } else {
                Utils.log("Ignored by timestamp range 7 - 19");
            }
        }
    }

    /**
     * Schedules the one-shot daily reminder for the next 08:00 after removing the current one.
     * From 08:00 on it targets tomorrow: at 07:59 it sets today 08:00, and at 08:00 it sets
     * tomorrow. Without an account, or with DailyReminder off, it only removes the old one.
     * daily() calls this again after firing, which keeps the chain going.
     */
    public static void setupDailyAlarm(Context context) {
        PreferenceRepository pr = new PreferenceRepository(context);
        AccountData account = new AccountRepository(context).getAccount();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
        exactScheduledIntent.addCategory("DAILY");

        // Built before the delete call. Cancelling an alarm does not cancel the PendingIntent
        // itself, so it can still be set below.
        PendingIntent exactScheduledPendingIntent = PendingIntent.getBroadcast(context, GlobalConstants.REQUEST_CODE_ALARM_DAILY, exactScheduledIntent, 0);

        // remove existing one
        deleteNotificationsByType(context, GlobalConstants.NOTIFICATION_DAILY);

        if (account != null) {
            if (account.DailyReminder) {
                // set for next
                String date = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 8 ? Utils.getTomorrow() : Utils.getCurrentDate();
                Calendar cal = Utils.parseToCalendarWithTime(date + " 08:00:00");

                Utils.log("Fire daily alarm at " + Utils.showDateTime(cal));
                am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), exactScheduledPendingIntent);
                String text = "{\"CATEGORY\":\"DAILY\",\"TIME\":\"" + Utils.showDateTime(cal) + "\"}";
                pr.addPreference(GlobalConstants.NOTIFICATION_DAILY, text, UtilsSharedPreferences.TYPE_STRING, false);
                Utils.log("ADDED " + text);
            } else {
                Utils.log("Fire no alarm for daily");
            }
        }
    }

    /**
     * Schedules the hourly download of the UV data: a repeating alarm
     * below API 23, a periodic job otherwise.
     */
    public static void setupDownloadUVAlarm(Context context) {

        // Cancels the repeating alarm for this request code on every API level, so repeated calls
        // do not stack repeating alarms.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
        exactScheduledIntent.addCategory("DOWNLOAD_UV_DATA");
        PendingIntent exactScheduledPendingIntent = PendingIntent.getBroadcast(context, GlobalConstants.REQUEST_CODE_DOWNLOAD_UV, exactScheduledIntent, 0);

        // remove existing one
        am.cancel(exactScheduledPendingIntent);

        Calendar cal = Calendar.getInstance();
        // The first run an hour from now applies only to the repeating alarm. In the job branch
        // this time is only logged, and JobScheduler picks its own first run.
        cal.add(Calendar.HOUR, 1);


        Utils.log("Fire uv download alarm at " + Utils.showDateTime(cal));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 60 * 1000 * 60L, exactScheduledPendingIntent);
        } else {
            PersistableBundle pb = new PersistableBundle();
            pb.putString("TYPE", "DOWNLOAD_UV_DATA");

            ComponentName comp = new ComponentName(context, DorsalorJobService.class);
            // Job id 3 is fixed, so scheduling again replaces the earlier job with that id. The
            // settings job uses id 2, so the two never replace each other. The TYPE extra carries
            // the same name as the alarm category.
            JobInfo jobInfo = new JobInfo.Builder(3, comp)
                    .setPeriodic(60 * 1000 * 60L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(pb).build();

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int d = scheduler.schedule(jobInfo);
            Utils.log("Scheduled job " + d);
        }
    }

    /**
     * Sets a single alarm 60 seconds from now, replacing any pending one with the same request
     * code. On API 23 and later, setAlarmClock is used, which the system delivers at the exact
     * time even in idle mode. The same PendingIntent also serves as the alarm clock's show intent.
     */
    public static void setupDoseAlarm(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
        exactScheduledIntent.addCategory("DOSE_ALARM");
        PendingIntent exactScheduledPendingIntent = PendingIntent.getBroadcast(context, GlobalConstants.REQUEST_CODE_DOSE_ALARM, exactScheduledIntent, 0);

        // remove existing one
        am.cancel(exactScheduledPendingIntent);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 60);


        Utils.log("Fire uv dose alarm at " + Utils.showDateTime(cal) + " SDK " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), exactScheduledPendingIntent);
        } else {
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(cal.getTimeInMillis(), exactScheduledPendingIntent), exactScheduledPendingIntent);
        }
    }

    /**
     * Follows the same pattern as the UV download, with a 2-hour period, request code
     * REQUEST_CODE_DOWNLOAD_SETTINGS and job id 2.
     */
    public static void setupSettingsAlarm(Context context) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent exactScheduledIntent = new Intent(context, DorsalorReceiver.class);
        exactScheduledIntent.addCategory("DOWNLOAD_SETTINGS");
        PendingIntent exactScheduledPendingIntent = PendingIntent.getBroadcast(context, GlobalConstants.REQUEST_CODE_DOWNLOAD_SETTINGS, exactScheduledIntent, 0);

        // remove existing one
        am.cancel(exactScheduledPendingIntent);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR, 2);


        Utils.log("Fire settings download alarm at " + Utils.showDateTime(cal));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 2 * 60 * 1000 * 60L, exactScheduledPendingIntent);
        } else {
            PersistableBundle pb = new PersistableBundle();
            pb.putString("TYPE", "DOWNLOAD_SETTINGS");

            ComponentName comp = new ComponentName(context, DorsalorJobService.class);
            JobInfo jobInfo = new JobInfo.Builder(2, comp)
                    .setPeriodic(2 * 60 * 1000 * 60L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(pb).build();

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            int d = scheduler.schedule(jobInfo);
            Utils.log("Scheduled job " + d);
        }
    }

    /**
     * Runs when the daily reminder fires: picks one of three message kinds at random and posts it.
     * Expects a stored account with at least one user. When the chosen text is empty, no
     * notification is shown.
     */
    public static void daily(Context context) {
        DataAccess dataAccess = new DataAccess(context);
        AccountRepository accRepository = new AccountRepository(context);
        SettingRepository sr = new SettingRepository(DataAccess.Database, context, DorsalorApplication.LockDB);
        UvRepository uvRepository = new UvRepository(context);
        UVDataInfo uvInfo = uvRepository.getUVDataInfo();

        // Without UV data nothing is posted, and the daily alarm is not set again.
        if (uvInfo != null) {
            UtilsSharedPreferences usp = new UtilsSharedPreferences(context);
            AccountData account = accRepository.getAccount();
            // Relies on a stored account with at least one user; the first one is used.
            UserData user = account.Users.get(0);
            ArrayList<UVData> uvData15 = uvInfo.Data15;

            String title = context.getString(R.string.app_name);
            // x chooses the message kind in getDailyText: 0, 1 or 2, with equal chance.
            int x = new Random().nextInt(3);
            String text = "";
            String city = uvInfo.LocationCity;
            float userDailyMax = UVDataManager.getSEDDailyMax(context, user);
            float reflectionFactor = (float) sr.getReflectionFactor(GlobalConstants.REFLECTION_TYPE_LAND);

            Calendar cal = Calendar.getInstance();
            // The day starts at 08:00 for startNewDay, whose returned interval is used by message
            // kind 0.
            cal.set(Calendar.HOUR_OF_DAY, 8);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            text = getDailyText(context, dataAccess, sr, uvInfo, usp, account, user, uvData15, text, x, city, UVDataManager.startNewDay(cal, GlobalConstants.UV_TYPE_CLEAR_SKY, uvData15, userDailyMax, reflectionFactor));

            if (!text.equals("")) {
                // The fixed id means each daily reminder replaces the previous one if it is still
                // shown.
                makeNotification(context, 19721972, title, text);
            }

            // restart daily
            setupDailyAlarm(context);
        }
    }

    /**
     * Returns the passed-in text when no case applies. When Utils.isSunSense is true, the highest
     * cloud-corrected UV is always used, whatever x is. Otherwise, x 0 needs a non-null interval:
     * x 0 with a null interval matches no later case either, so the empty text comes back and
     * daily() shows nothing. x 1 also stays empty when the SPF is 0.
     */
    private static String getDailyText(Context context, DataAccess dataAccess, SettingRepository sr, UVDataInfo uvInfo, UtilsSharedPreferences usp, AccountData account, UserData user, ArrayList<UVData> uvData15, String text, int x, String city, Interval interval) {
        if (Utils.isSunSense(context)) {
            text = "The highest UV index today is " + "XX in " + "LL with the current weather/cloud forecast. Plan your day in the sun on the SunSense App.";
            text = text.replace("LL", city);
            double max = 0.0;
            for (int i = 0; i < uvInfo.Data.size(); i++) {
                UVData uv = uvInfo.Data.get(i);
                double z = uv.UvCloudCorrected;
                if (z > max) max = z;
            }
            // Formats with the default locale, so the decimal separator follows the device
            // language; 7.456 becomes 7.46.
            text = text.replace("XX", String.format("%.2f", max));
        } else if (x == 0 && interval != null) {
            // sun safe period
            text = context.getString(R.string.notification_daily_reminder_sun_safe);
            if (interval != null) {
                // YY is always 08:00, the start passed to startNewDay; XX is the interval's stop.
                text = text.replace("YY", Utils.toClockTime(8 * 60));
                text = text.replace("XX", Utils.toClockTime(interval.getStopTotalMinutes()));
                text = text.replace("LL", city);
            }
        } else if (x == 1) {
            // sunscreen
            String shadowText = context.getString(R.string.notification_daily_reminder_shadow_text);
            float userDailyMax = UVDataManager.getSEDDailyMax(context, user);
            // daily spf
            // base calculation on land values
            float reflectionFactor = (float) sr.getReflectionFactor(GlobalConstants.REFLECTION_TYPE_LAND);
            float diffuse = (float) sr.getDiffuseFactor(GlobalConstants.REFLECTION_TYPE_LAND);
            ArrayList<IInterval> intervals = new ArrayList<>();
            // A fixed day window with land reflection and diffuse factors and clear-sky UV,
            // independent of the user's plan settings.
            intervals.add(new Interval(7f, 23f));
            ArrayList<Integer> spfProducts = UVDataManager.getSPFProducts(context, account.SPF);
            CalculationResult rc = UVDataManager.calculate(context, intervals, uvData15, GlobalConstants.UV_TYPE_CLEAR_SKY, reflectionFactor, user, spfProducts, false, userDailyMax, diffuse, false);
            if (rc.SPF > 0) {
                text = context.getString(R.string.notification_daily_reminder_day_protection);
                text = text.replace("XX", "" + rc.SPF);
                text = text.replace("LL", city);
                // When the result contains shade periods, the shadow advice is appended.
                if (rc.ContainsShadows) {
                    text = text + " " + shadowText;
                }
            }
        } else if (x == 2) {
            // max uv
            String txtDaily = context.getString(R.string.notification_daily_reminder_uv_text);
            // The plan UV preference selects clear-sky or cloud-corrected values; any type other
            // than clouds uses clear sky.
            int uvType = usp.getInt(GlobalConstants.PREF_KEY_PLAN_UV, GlobalConstants.UV_TYPE_CLEAR_SKY);
            double max = 0.0;
            for (int i = 0; i < uvInfo.Data.size(); i++) {
                UVData uv = uvInfo.Data.get(i);
                double z = uv.UvClearSky;
                if (uvType == GlobalConstants.UV_TYPE_CLOUDS) {
                    z = uv.UvCloudCorrected;
                }
                if (z > max) max = z;
            }
            text = txtDaily.replace("LL", city).replace("XX", String.format("%.2f", max));
        }
        return text;
    }

    /**
     * Shows the text and id stored with a coin classic dose alarm under the app name.
     */
    public static void coinClassicAlert(Context context, String text, int notificationId) {
        makeNotification(context, notificationId, context.getString(R.string.app_name), text);
    }

    public static void protectionAlert(Context context, boolean isShadow, boolean isLast, int notificationId, boolean isNow) {
        makeNotification(context, notificationId, context.getString(R.string.app_name), getprotectionAlertText(context, isShadow, isLast, isNow));
    }

    /**
     * Shade takes precedence: isNow only matters for shade alarms, and isLast only for end alarms.
     */
    @NonNull
    private static String getprotectionAlertText(Context context, boolean isShadow, boolean isLast, boolean isNow) {
        String text;
        if (isShadow) {
            if (isNow) {
                text = context.getString(R.string.notification_protection_alert_shadow_now);
            } else {
                text = context.getString(R.string.notification_protection_alert_shadow);
            }
        } else if (isLast) {
            text = context.getString(R.string.notification_protection_alert_stop_last);
        } else {
            text = context.getString(R.string.notification_protection_alert_stop);
        }
        return text;
    }

    public static void sunscreenAlert(Context context, boolean isFirst, int notificationId, ArrayList<Integer> warnings) {
        makeNotification(context, notificationId, context.getString(R.string.app_name), getSunScreenAlertText(context, isFirst, warnings));
    }

    /**
     * The first alarm lists the protections from calculateProtections after a reminder sentence,
     * joined by commas. Values other than hat, shirt and sunglasses add no word. Reapply alarms
     * get one fixed text.
     */
    @NonNull
    private static String getSunScreenAlertText(Context context, boolean isFirst, ArrayList<Integer> warnings) {
        String text;
        if (isFirst) {
            text = context.getString(R.string.notification_sunscreen_alert_first);
            if (warnings != null) {
                if (warnings.size() > 0) {
                    text = text + " " + context.getString(R.string.notification_sunscreen_alert_first_remember) + " ";
                    int counter = 0;
                    for (int warning : warnings) {
                        if (counter > 0) {
                            text = text + ", ";
                        }
                        if (warning == GlobalConstants.PROTECTION_HAT) {
                            text = text + context.getString(R.string.notification_sunscreen_alert_hat);
                        } else if (warning == GlobalConstants.PROTECTION_T_SHIRT) {
                            text = text + context.getString(R.string.notification_sunscreen_alert_shirt);
                        } else if (warning == GlobalConstants.PROTECTION_SUNGLASSES) {
                            text = text + context.getString(R.string.notification_sunscreen_alert_sunglasses);
                        }
                        counter++;
                    }
                }
            }
        } else {
            text = context.getString(R.string.notification_sunscreen_alert_text);
        }
        return text;
    }

    /**
     * Posts a notification under the given id, cancelling any existing one with that id first. All
     * notifications share one content PendingIntent with request code 0 and FLAG_UPDATE_CURRENT.
     * Tapping opens the coin screen when Utils.isSunSense is true, otherwise the planning screen,
     * in a fresh task.
     */
    public static void makeNotification(Context context, int notificationID, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(text);
        bigText.setSummaryText(text);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text).setStyle(bigText);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(alarmSound);

        Intent emptyIntent;
        if (Utils.isSunSense(context)) {
            emptyIntent = new Intent(context, CoinActivity.class);
        } else {
            emptyIntent = new Intent(context, PlanningActivity.class);
        }
        emptyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Creates the PendingIntent
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(notifyPendingIntent);

        manager.cancel(notificationID);
        manager.notify(notificationID, notificationBuilder.build());
    }

    /**
     * Logs every stored record from the daily, sunscreen, protection and coin classic dose keys.
     * Unlike getAllNotifications, it leaves out the coin classic protection key.
     */
    public static void showNotifications(Context context) {
        PreferenceRepository pr = new PreferenceRepository(context);
        ArrayList<String> categories = new ArrayList<>();
        ArrayList<String> prefs;

        prefs = pr.getPreferences(GlobalConstants.NOTIFICATION_DAILY);
        if (prefs != null) {
            categories.addAll(prefs);
        }

        prefs = pr.getPreferences(GlobalConstants.NOTIFICATION_SUNSCREEN);
        if (prefs != null) {
            categories.addAll(prefs);
        }

        prefs = pr.getPreferences(GlobalConstants.NOTIFICATION_PROTECTION);
        if (prefs != null) {
            categories.addAll(prefs);
        }
        prefs = pr.getPreferences(GlobalConstants.NOTIFICATION_COIN_CLASSIC_90);
        if (prefs != null) {
            categories.addAll(prefs);
        }


        Utils.log("NOTIFICATIONS CATEGORY SIZE " + categories.size());
        for (String text : categories) {
            Utils.log(text);
        }
    }

    /**
     * Returns the raw JSON records of all five keys in the order daily, sunscreen, protection,
     * coin classic dose, coin classic protection; a key with no records adds nothing.
     */
    public static ArrayList<String> getAllNotifications(Context context) {
        PreferenceRepository pr = new PreferenceRepository(context);
        ArrayList<String> categories = new ArrayList<>();
        ArrayList<String> prefs;

        prefs = pr.getPreferences(GlobalConstants.NOTIFICATION_DAILY);
        if (prefs != null) {
            categories.addAll(prefs);
        }

        prefs = pr.getPreferences(GlobalConstants.NOTIFICATION_SUNSCREEN);
        if (prefs != null) {
            categories.addAll(prefs);
        }

        prefs = pr.getPreferences(GlobalConstants.NOTIFICATION_PROTECTION);
        if (prefs != null) {
            categories.addAll(prefs);
        }

        prefs = pr.getPreferences(GlobalConstants.NOTIFICATION_COIN_CLASSIC_90);
        if (prefs != null) {
            categories.addAll(prefs);
        }

        prefs = pr.getPreferences(GlobalConstants.NOTIFICATION_COIN_CLASSIC_PROTECTION);
        if (prefs != null) {
            categories.addAll(prefs);
        }

        return categories;
    }

    /**
     * Compares a dose with the daily maximum scaled by spf and the quality factor. It shows the
     * 75% and 95% alerts at most once per user per day, tracked by flags keyed by UserUuid and the
     * current date.
     */
    public static void checkIfDoseExceeded(Context context, float dose, UserData user, float spf, boolean noSPFProduct, boolean log) {
        UtilsSharedPreferences utp = new UtilsSharedPreferences(context);

        UVDataManager.resetLevels();
        float dailyMax = UVDataManager.getSEDDailyMax(context, user);
        float adjustedDailyMax = (dailyMax * spf) * UVDataManager.getQualityApplyFactor(noSPFProduct);
        // Example: a daily max of 2, spf 30 and quality factor 1 give 60; a dose of 48 is 80%,
        // above 75 but not above 95. With spf 0 the adjusted max is 0, so a positive dose gives
        // infinity and passes both checks, while a zero dose gives NaN and passes neither.
        float percent = 100 * (dose / adjustedDailyMax);

        Utils.log("GRABBER dose " + dose + " daily max " + dailyMax + " daily max adjusted " + adjustedDailyMax + " percent " + percent + " spf " + spf + " no spf " + noSPFProduct + " user " + user.Name);

        if (log) {
            Utils.writeToFile("alarm", null, "Dose " + dose + " daily max " + dailyMax + " daily max adjusted " + adjustedDailyMax + " percent " + percent + " spf " + spf + " no spf " + noSPFProduct + " user " + user.Name);
        }

        boolean above75 = percent > 75 ? true : false;
        boolean above95 = percent > 95 ? true : false;

        if (log) {
            Utils.writeToFile("alarm", null, "Is above 75: " + above75 + " 95: " + above95);
        }

        // Because this happens before the flags are read, a dose that first shows up above 95%
        // produces only the 95% alert.
        if (above95) {
            // mark the 75% alert as done once 95% is reached
            utp.putBoolean(GlobalConstants.PREF_KEY_75_PERCENT + user.UserUuid + "_" + Utils.getCurrentDate(), true);
        }

        // always remove previous
        utp.remove(GlobalConstants.PREF_KEY_75_PERCENT + user.UserUuid + "_" + Utils.getPreviousDate());
        // Only yesterday's flags are removed. Today's flags are kept, so later calls today do not
        // repeat an alert.
        utp.remove(GlobalConstants.PREF_KEY_95_PERCENT + user.UserUuid + "_" + Utils.getPreviousDate());

        boolean was75 = utp.getBoolean(GlobalConstants.PREF_KEY_75_PERCENT + user.UserUuid + "_" + Utils.getCurrentDate(), false);
        boolean was95 = utp.getBoolean(GlobalConstants.PREF_KEY_95_PERCENT + user.UserUuid + "_" + Utils.getCurrentDate(), false);

        Utils.log("GRABBER Did alarm for 75: " + was75 + " 95: " + was95);
        if (log) {
            Utils.writeToFile("alarm", null, "Did alarm for 75: " + was75 + " 95: " + was95);
        }

        // The fallback alarm fires 2 seconds from now.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 2);
        if (!was75) {
            if (above75) {
                utp.putBoolean(GlobalConstants.PREF_KEY_75_PERCENT + user.UserUuid + "_" + Utils.getCurrentDate(), true);
                if (log) {
                    Utils.writeToFile("alarm", null, "Show 75 alarm for user " + user.Name + " coin " + user.CoinUUID);
                }
                Intent i = new Intent(context, DoseAlertActivity.class);
                i.putExtra("DOSE_TEXT", user.Name + " you have received 75% of your daily dose.");

                // When the app is in front, the alert activity starts directly; otherwise a
                // one-shot alarm starts it 2 seconds later.
                if (isAppInFront(context)) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } else {
                    PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                }
            }
        }

        if (!was95) {
            if (above95) {
                utp.putBoolean(GlobalConstants.PREF_KEY_95_PERCENT + user.UserUuid + "_" + Utils.getCurrentDate(), true);
                Intent i = new Intent(context, DoseAlertActivity.class);
                i.putExtra("DOSE_TEXT", user.Name + " received 95% of your daily dose, please seek shade.");
                if (log) {
                    Utils.writeToFile("alarm", null, "Show 95 alarm for user " + user.Name + " coin " + user.CoinUUID);
                }

                if (isAppInFront(context)) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } else {
                    PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
                }
            }
        }
    }

    /**
     * True when the top task's top activity has a class name inside com.dallero. From API 21,
     * getRunningTasks returns only the caller's own tasks.
     */
    private static boolean isAppInFront(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(1);
        if (runningTaskInfo == null || runningTaskInfo.isEmpty()) {
            return false;
        }

        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        String name = componentInfo.getClassName();
        // Any top activity whose class name contains this package prefix counts as the app,
        // including classes in subpackages.
        if (name.contains("com.dallero")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds, without posting, a fixed synchronization notification for the caller to use. It has
     * no sound and the same tap target as makeNotification.
     */
    public static Notification getBackgroundNotification(Context context) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText("SunSense synchronization");
        bigText.setSummaryText("SunSense synchronization");
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher).setContentTitle("SunSense").setContentText("SunSense synchronization").setStyle(bigText);
        notificationBuilder.setAutoCancel(true);

        Intent emptyIntent;
        if (Utils.isSunSense(context)) {
            emptyIntent = new Intent(context, CoinActivity.class);
        } else {
            emptyIntent = new Intent(context, PlanningActivity.class);
        }
        emptyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Creates the PendingIntent
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, emptyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(notifyPendingIntent);


        return notificationBuilder.build();
    }

}
