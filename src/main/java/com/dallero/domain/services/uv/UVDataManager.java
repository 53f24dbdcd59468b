/*
 * Turns time-stamped UV samples into UV doses and sun-protection advice. calculateSEDose sums the
 * samples between two minute-of-day bounds and caches the sum. startNewDay, calculateProtections,
 * calculate and calculateShadows build on it to size an exposure window, choose clothing
 * protection, recommend a sunscreen and place shade periods inside intervals. The personal daily
 * limit from getSEDDailyMax, and the levels it combines, are cached in static fields that stay
 * fixed until resetLevels zeroes them. The dose cache is also static and keyed only by the two
 * bounds, so clearSEDoseCache has to run before different UV data or another uvType is used.
 * getCurrentUVIndex interpolates the index for a clock time, and the SPF helpers convert between
 * product numbers and a summed flag value.
 */
package com.dallero.domain.services.uv;

import android.content.Context;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.coin.Interval;
import com.dallero.data.entity.uv.CalculationResult;
import com.dallero.data.entity.uv.SPF;
import com.dallero.data.entity.uv.ShadowResult;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.repository.DataAccess;
import com.dallero.data.repository.SettingRepository;
import com.dallero.data.repository.UvRepository;
import com.dallero.utils.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Map;

public class UVDataManager {

    /**
     * Keyed by the string of the two period bounds only, so a stored dose is returned for any
     * later dataList or uvType with the same bounds. It is shared by every caller until
     * clearSEDoseCache empties it.
     */
    private static Map<String, Float> m_SEDoseCache = new Hashtable<>();

    /**
     * Each of these four caches means "not loaded" while it holds 0. A getter loads its value only
     * while the field is 0, so the arguments of later calls are ignored until resetLevels runs. A
     * value that loads as 0 is fetched again on every call.
     */
    private static float ProtectionLevel;
    private static float TanLevel;
    private static float SEDDailyMax;
    private static float Sensitivity;

    /**
     * Builds the selectable SPF list for the app variant: the isSunSense check runs first, then
     * isRiemann, and anything else gets the widest list. All entries are created with false, and
     * the order is ascending in every branch.
     */
    public static ArrayList<SPF> getSPFs(Context context) {
        ArrayList<SPF> result = new ArrayList<SPF>();

        if (Utils.isSunSense(context)) {
            result.add(new SPF(0, false));
            result.add(new SPF(10, false));
            result.add(new SPF(15, false));
            result.add(new SPF(20, false));
            result.add(new SPF(25, false));
            result.add(new SPF(30, false));
            result.add(new SPF(50, false));
        } else if (Utils.isRiemann(context)) {
            result.add(new SPF(15, false));
            result.add(new SPF(20, false));
            result.add(new SPF(30, false));
            result.add(new SPF(50, false));
        } else {
            result.add(new SPF(0, false));
            result.add(new SPF(5, false));
            result.add(new SPF(10, false));
            result.add(new SPF(15, false));
            result.add(new SPF(20, false));
            result.add(new SPF(25, false));
            result.add(new SPF(30, false));
            result.add(new SPF(40, false));
            result.add(new SPF(50, false));
        }

        return result;
    }

    // Rounds a clock decimal to the nearest quarter of an hour
    private static float adjust(float time) {
        // Splits the value into whole part and fraction, then rebuilds the result from a string
        // such as "9.25". Boundary values go down: a fraction of exactly .125 gives .0, .375 gives
        // .25 and .875 gives .75. For example 9.3 becomes 9.25 and 9.9 becomes 10.0, because the
        // last branch carries into the next whole number.
        double decimals = time % 1;
        int value = (int) (time - decimals);
        float result = time;

        if (decimals <= .125) {
            result = Float.parseFloat(value + ".0");
        } else if (decimals > .125 && decimals <= .375) {
           result = Float.parseFloat(value + ".25");
        } else if (decimals > .375 && decimals <= .625) {
            result = Float.parseFloat(value + ".5");
        } else if (decimals > .625 && decimals <= .875) {
            result = Float.parseFloat((value) + ".75");
        } else if (decimals > .875) {
            result = Float.parseFloat((value + 1) + ".0");
        }

        return result;
    }

    /**
     * Finds the longest window, starting at the given time, whose dose (with the diffuse factor)
     * stays within requireDoseSED. It grows the window in 15-minute steps. For example, if windows
     * 390–405, 390–420 and 390–435 give 0.5, 1.2 and 2.3 with a limit of 2, then stopTime ends at
     * 420 and a 30-minute Interval is returned.
     */
    public static Interval startNewDay(Calendar calendar, int uvType, ArrayList<UVData> uvData, float requireDoseSED, float diffuseFactor) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Any time at or before the 6 o'clock hour is moved to 06:30, so the search never starts
        // earlier than that.
        if (hour <= 6) {
            hour = 6;
            minute = 30;
        }

        // Rounds the start to the nearest quarter hour and converts it back to minutes of the day,
        // so the cache keys stay on a quarter-hour grid.
        int startTime = (int) (adjust(Utils.toClockDecimal((hour * 60) + minute)) * 60);
        int currTime = startTime + 15;

        // Keeps the first 15-minute window below 1410 minutes (23:30) by stepping the start back
        // 30 minutes at a time.
        while (currTime >= 1410) {
            startTime -= 30;
            currTime -= 30;
        }

        int  stopTime = 0;
        boolean foundStop = false;

        // Stops at the first window whose dose exceeds the limit, so stopTime holds the last end
        // that still fitted.
        while (true) {
            if (currTime > 1410) {
                break;
            }

            float doseAtStart = calculateSEDose("NOTIFY START NEW DAY", uvData, startTime, currTime, uvType);

            // The cached dose is raw; the diffuse share is added here each time, so the cache is
            // not changed by the factor.
            doseAtStart = (float) (doseAtStart * (1 + diffuseFactor));

            if (doseAtStart <= requireDoseSED) {
                stopTime = currTime;
                foundStop = true;
            } else {
                break;
            }

            currTime += 15;
        }

        // Windows shorter than 30 minutes are rejected. The method also returns null when even the
        // first 15-minute window is over the limit.
        if (foundStop && (stopTime - startTime) >= 30) {
            return new Interval(Utils.toClockDecimal(startTime),Utils.toClockDecimal(stopTime));
        } else {
            return null;
        }
    }

    /**
     * Returns the protection codes that apply, in hat, T-shirt, sunglasses order. It returns an
     * empty list for a null user. Each interval's dose is recomputed and stored on it, but the
     * peak UV and cloud ratio come from the samples already stored on the interval (calculate and
     * calculateShadows fill these).
     */
    public static ArrayList<Integer> calculateProtections(UserData userData, int uvType, float diffuseFactor, ArrayList<IInterval> intervals, ArrayList<UVData> data) {
        ArrayList<Integer> result = new ArrayList<>();

        if (userData != null) {
            float totalDose = 0;
            float highestUvValue = 0;
            float uvCloudRatio = 0;

            for (IInterval interval : intervals) {
                interval.setDose(
                        calculateSEDose("NORMAL ", data, interval.getStartTotalMinutes(), interval.getStopTotalMinutes(), uvType));

                // The total is the sum of the interval doses, each scaled by (1 + diffuseFactor).
                totalDose += (float) (interval.getDose() * (1 + diffuseFactor));

                ArrayList<UVData> uvDataTmp = interval.getUVData();

                for (UVData item : uvDataTmp) {
                    if (uvType == GlobalConstants.UV_TYPE_CLEAR_SKY) {
                        if (item.UvClearSky > highestUvValue) {
                            highestUvValue = (float) item.UvClearSky;
                        }
                    } else {
                        if (item.UvCloudCorrected > highestUvValue) {
                            highestUvValue = (float) item.UvCloudCorrected;
                        }
                    }

                    // Tracks the largest cloud-corrected to clear-sky ratio over all samples,
                    // whatever the uvType. The second sunglasses test uses it.
                    if (uvCloudRatio < item.UvCloudCorrected / item.UvClearSky) {
                        uvCloudRatio = (float) (item.UvCloudCorrected / item.UvClearSky);
                    }
                }
            }

            // Hat and T-shirt need both a dose and a peak-UV threshold for the skin type. For a
            // skin type outside 1–6 both thresholds are 0, so both items are always added.
            if (totalDose >= UVDataManager.getProtectionDoseHat(userData.SkinType)
                    && highestUvValue >= UVDataManager.getProtectionUVHat(userData.SkinType)) {
                result.add(GlobalConstants.PROTECTION_HAT);
            }

            if (totalDose >= UVDataManager.getProtectionDoseTShirt(userData.SkinType)
                    && highestUvValue >= UVDataManager.getProtectionUVTShirt(userData.SkinType)) {
                result.add(GlobalConstants.PROTECTION_T_SHIRT);
            }

            // Sunglasses follow from peak UV (with the diffuse share) reaching the skin-type
            // threshold. Failing that, they follow from the cloud ratio, also scaled, reaching the
            // glasses dose value.
            if (highestUvValue * (1.0 + diffuseFactor) >= UVDataManager.getProtectionUVGlasses(userData.SkinType)) {
                result.add(GlobalConstants.PROTECTION_SUNGLASSES);
            } else {
                if (uvCloudRatio * (1.0 + diffuseFactor) >= UVDataManager.getProtectionDoseGlasses(userData.SkinType)) {
                    result.add(GlobalConstants.PROTECTION_SUNGLASSES);
                }
            }
        }

        return result;
    }

    /**
     * Uses only calendar years, so a person born late in a year counts as a year older for most of
     * that year. The three ranges cover every integer, so the initial 0 is never returned.
     */
    public static int getAgeType(int yearOfBirth) {
        int result = 0;

        int age = Calendar.getInstance().get(Calendar.YEAR) - yearOfBirth;

        if (age <= 2) {
            result = GlobalConstants.AGE_TYPE_INFANT;
        } else if (age >= 3 && age <= 14) {
            result = GlobalConstants.AGE_TYPE_CHILD;
        } else if (age >= 15) {
            result = GlobalConstants.AGE_TYPE_ADULT;
        }

        return result;
    }

    /**
     * Loads from the settings repository once. The skinType and ageType of later calls have no
     * effect until resetLevels clears the cache.
     */
    public static float getProtectionLevel(Context context, int skinType, int ageType) {
        if (ProtectionLevel == 0){
            ProtectionLevel = (float)
                    new SettingRepository(DataAccess.Database, context, DorsalorApplication.LockDB)
                            .getProtectionLevel(skinType, ageType);
        }

        return ProtectionLevel;
    }

    /**
     * Caches the first factor loaded; a later call with another setting returns the same value
     * until resetLevels.
     */
    private static float getSensitivity(Context context, int sensitivity) {
        if (Sensitivity == 0) {
            if (Utils.isSunSense(context)) {
                // In the SunSense variant the factor falls by 0.125 per step from 1.0 at setting
                // 0. For example, 2 gives 0.75 and -2 gives 1.25. Values above 4 and below -3 both
                // fall to the final branch, 1.5.
                if (sensitivity == 4) {
                    Sensitivity = 0.5f;
                } else if (sensitivity == 3) {
                    Sensitivity = 0.625f;
                } else if (sensitivity == 2) {
                    Sensitivity = 0.75f;
                } else if (sensitivity == 1) {
                    Sensitivity = 0.875f;
                } else if (sensitivity == 0) {
                    Sensitivity = 1;
                } else if (sensitivity == -1) {
                    Sensitivity = 1.125f;
                } else if (sensitivity == -2) {
                    Sensitivity = 1.25f;
                } else if (sensitivity == -3) {
                    Sensitivity = 1.375f;
                } else {
                    Sensitivity = 1.5f;
                }
            } else {
                // Other variants read the factor from the settings repository.
                Sensitivity = (float)
                        new SettingRepository(DataAccess.Database, context, DorsalorApplication.LockDB)
                                .getSensitivityFactor(sensitivity);
            }
        }

        return Sensitivity;
    }

    public static float getTanLevel(Context context, int tanLevel) {
        if (TanLevel == 0) {
            TanLevel = (float)
                    new SettingRepository(DataAccess.Database, context, DorsalorApplication.LockDB)
                            .getTanLevel(tanLevel);
        }

        return TanLevel;
    }

    /**
     * Computes the daily dose limit once and caches it. Both branches multiply by the cached tan
     * level and sensitivity, so those caches also stay fixed until resetLevels.
     */
    public static float getSEDDailyMax(Context context, UserData userData) {
        if (SEDDailyMax == 0){
            if (Utils.isSunSense(context)) {
                float tanLevel = getTanLevel(context, userData.TanLevel);
                float sensitivity = getSensitivity(context, userData.Sensitivity);

                float skinType = (float) userData.SkinTypeDecimal;
                float ageFactor = 0;

                int age = Calendar.getInstance().get(Calendar.YEAR) - userData.YearOfBirth;

                // Ages 4 to 16 get 0.7 and older ages 1. Ages 3 and under keep 0, which makes the
                // limit 0, so the cache never fills for them and is recomputed on each call.
                if (age > 3 && age <= 16) {
                    ageFactor = 0.7f;
                } else if (age > 3) {
                    ageFactor = 1;
                }

                // For example, SkinTypeDecimal 2 with tan level 1, sensitivity 1 and an adult age
                // gives exp(0.7504) ≈ 2.118, times 1.4529 ≈ 3.08.
                float max = (float) (Math.exp(skinType * 0.3752f) * 1.4529f) * tanLevel * 1 * sensitivity * ageFactor;

                SEDDailyMax = max;
            } else {
                int ageType = UVDataManager.getAgeType(userData.YearOfBirth);
                float level = UVDataManager.getProtectionLevel(context, userData.SkinType, ageType);
                // Outside SunSense the limit is the stored protection level for skin and age type,
                // scaled by the tan and sensitivity factors.
                SEDDailyMax = level * UVDataManager.getTanLevel(context, userData.TanLevel) * UVDataManager.getSensitivity(context, userData.Sensitivity);
            }
        }

        return SEDDailyMax;
    }

    /**
     * Returns 1 when forWatch is set and the shared constant otherwise. Every threshold and
     * adjusted daily maximum below is scaled by this value.
     */
    public static float getQualityApplyFactor(boolean isAndroidWear) {
        if (isAndroidWear) {
            return 1;
        } else {
            return GlobalConstants.QUALITY_APPLY_FACTOR;
        }
    }

    /**
     * Divides the dose needed by the personal daily limit and rounds to two decimals. For example,
     * 6.2 / 3.08 ≈ 2.0130 becomes round(201.30) / 100 = 2.01.
     */
    public static float getRecommendedSPF(Context context, float neededSED, UserData userData) {
        float factor = UVDataManager.getSEDDailyMax(context, userData);
        float result = neededSED / factor;
        // If the limit is 0, a positive dose gives Infinity, which Math.round clamps to
        // Integer.MAX_VALUE; a zero dose gives NaN, which rounds to 0.
        return (float) (Math.round(result * 100) / 100.0f);
    }

    /**
     * These two lookups are not cached; each call opens a new repository.
     */
    public static float getReflectionFactor(Context context, int surface) {
        return (float) new SettingRepository(DataAccess.Database, context, DorsalorApplication.LockDB).getReflectionFactor(surface);
    }

    public static float getDiffuseFactor(Context context, int diffuse) {
        return (float) new SettingRepository(DataAccess.Database, context, DorsalorApplication.LockDB).getDiffuseFactor(diffuse);
    }

    /**
     * Sums the samples whose minute of day lies in [startPeriod, stopPeriod], both ends included,
     * using trapezoid weights, then scales by 0.1125. For example, samples 2, 4 and 6 give 2 + 8 +
     * 6 = 16 and a dose of 1.8. The from argument does not take part in the result.
     */
    public static float calculateSEDose(String from, ArrayList<UVData> dataList, float startPeriod, float stopPeriod, int uvType) {
        // Float bounds print with a decimal point, so int arguments 390 and 420 produce the key
        // "390.0 420.0".
        String key = "" + startPeriod + " " + stopPeriod;
        float result = 0;

        if (m_SEDoseCache.containsKey(key)) {
            return m_SEDoseCache.get(key);
        } else {
            ArrayList<UVData> temp = new ArrayList<UVData>();

            for (UVData item : dataList) {
                if (item.getTotalMinutes() >= startPeriod && item.getTotalMinutes() <= stopPeriod) {
                    temp.add(item.copy());
                }
            }

            int i = 0;

            // Trapezoidal sum: first and last samples count once, inner samples twice
            for (UVData item : temp) {
                // With a single sample the first branch matches first, so it is counted once and
                // not again as the last sample.
                if (i == 0) {
                    if (uvType == GlobalConstants.UV_TYPE_CLEAR_SKY) {
                        result += item.UvClearSky;
                    } else {
                        result += item.UvCloudCorrected;
                    }
                } else if (i > 0 && i < temp.size() - 1) {
                    if (uvType == GlobalConstants.UV_TYPE_CLEAR_SKY) {
                        result += 2 * item.UvClearSky;
                    } else {
                        result += 2 * item.UvCloudCorrected;
                    }
                } else if (i == temp.size() - 1) {
                    if (uvType == GlobalConstants.UV_TYPE_CLEAR_SKY) {
                        result += item.UvClearSky;
                    } else {
                        result += item.UvCloudCorrected;
                    }
                }

                i++;
            }

            result = 0.1125f * result;

            // An empty range stores and returns 0. Later calls with the same bounds then get 0
            // even after more samples arrive, until the cache is cleared.
            m_SEDoseCache.put(key, result);

            return result;
        }
    }

    /**
     * Clears all four cached levels so the next getter call reloads them. Without this, changed
     * user settings keep the old values.
     */
    public static void resetLevels() {
        ProtectionLevel = 0;
        TanLevel = 0;
        SEDDailyMax = 0;
        Sensitivity = 0;
    }

    /**
     * Needed whenever the sample list or uvType changes, because cached doses ignore both.
     */
    public static void clearSEDoseCache() {
        m_SEDoseCache.clear();
    }

    /**
     * Adds the flag constant of each recognised SPF number and returns a value that getSPFProducts
     * decodes with bitwise AND. Unrecognised numbers add nothing, a repeated number adds its
     * constant twice, and a -1 anywhere makes the whole result -1.
     */
    public static int toSPF(Context context, ArrayList<Integer> spf) {
        int result = 0;

        for (Integer i : spf) {
            if (i == -1) {
                result = -1;
                break;
            } else {
                // The Riemann variant recognises only 15, 20, 30 and 50; other variants recognise
                // eight numbers.
                if (Utils.isRiemann(context)) {
                    if (i == 15) {
                        result = result + GlobalConstants.SPF_RIEMANN_15;
                    }

                    if (i == 20) {
                        result = result + GlobalConstants.SPF_RIEMANN_20;
                    }

                    if (i == 30) {
                        result = result + GlobalConstants.SPF_RIEMANN_30;
                    }

                    if (i == 50) {
                        result = result + GlobalConstants.SPF_RIEMANN_50;
                    }
                } else {
                    if (i == 5) {
                        result = result + GlobalConstants.SPF_5;
                    }

                    if (i == 10) {
                        result = result + GlobalConstants.SPF_10;
                    }

                    if (i == 15) {
                        result = result + GlobalConstants.SPF_15;
                    }

                    if (i == 20) {
                        result = result + GlobalConstants.SPF_20;
                    }

                    if (i == 25) {
                        result = result + GlobalConstants.SPF_25;
                    }

                    if (i == 30) {
                        result = result + GlobalConstants.SPF_30;
                    }

                    if (i == 40) {
                        result = result + GlobalConstants.SPF_40;
                    }

                    if (i == 50) {
                        result = result + GlobalConstants.SPF_50;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Decodes a value built by toSPF back into SPF numbers in ascending order. calculate picks the
     * first adequate product from such a list, so this order makes it the smallest one.
     */
    public static ArrayList<Integer> getSPFProducts(Context context, int spf) {
        ArrayList<Integer> result = new ArrayList<>();

        // SPF_NONE maps to a single -1, the same marker toSPF turns back into -1.
        if (spf == GlobalConstants.SPF_NONE) {
            result.add(-1);
        } else {
            if (Utils.isRiemann(context)) {
                if ((spf & GlobalConstants.SPF_RIEMANN_15) == GlobalConstants.SPF_RIEMANN_15) {
                    result.add(15);
                }

                if ((spf & GlobalConstants.SPF_RIEMANN_20) == GlobalConstants.SPF_RIEMANN_20) {
                    result.add(20);
                }

                if ((spf & GlobalConstants.SPF_RIEMANN_30) == GlobalConstants.SPF_RIEMANN_30) {
                    result.add(30);
                }

                if ((spf & GlobalConstants.SPF_RIEMANN_50) == GlobalConstants.SPF_RIEMANN_50) {
                    result.add(50);
                }
            } else {
                if ((spf & GlobalConstants.SPF_5) == GlobalConstants.SPF_5) {
                    result.add(5);
                }

                if ((spf & GlobalConstants.SPF_10) == GlobalConstants.SPF_10) {
                    result.add(10);
                }

                if ((spf & GlobalConstants.SPF_15) == GlobalConstants.SPF_15) {
                    result.add(15);
                }

                if ((spf & GlobalConstants.SPF_20) == GlobalConstants.SPF_20) {
                    result.add(20);
                }

                if ((spf & GlobalConstants.SPF_25) == GlobalConstants.SPF_25) {
                    result.add(25);
                }

                if ((spf & GlobalConstants.SPF_30) == GlobalConstants.SPF_30) {
                    result.add(30);
                }

                if ((spf & GlobalConstants.SPF_40) == GlobalConstants.SPF_40) {
                    result.add(40);
                }

                if ((spf & GlobalConstants.SPF_50) == GlobalConstants.SPF_50) {
                    result.add(50);
                }
            }
        }

        return result;
    }

    /**
     * Bands: below 3 low, 3 to under 6 moderate, 6 to under 8 high, 8 to under 10 very high, and
     * everything else extreme. NaN fails every comparison, so it also gets the extreme text.
     */
    public static String uvIndexToString(Context context, double uvIndex) {
        String result = "";

        if (uvIndex < 3) {
            result = context.getString(R.string.text_uv_low);
        } else if (uvIndex >= 3 && uvIndex < 6) {
            result = context.getString(R.string.text_uv_moderate);
        } else if (uvIndex >= 6 && uvIndex < 8) {
            result = context.getString(R.string.text_uv_high);
        } else if (uvIndex >= 8 && uvIndex < 10) {
            result = context.getString(R.string.text_uv_very_high);
        } else {
            result = context.getString(R.string.text_uv_extreme);
        }

        return result;
    }

    /**
     * Uses uvType 0 for the current time; the cloud variant below passes 1.
     */
    public static double getCurrentUVIndex(Context context) {
        return UVDataManager.getCurrentUVIndex(context, Utils.getCurrentDateTime(), 0);
    }

    public static double getCurrentUVIndexCloud(Context context) {
        return UVDataManager.getCurrentUVIndex(context, Utils.getCurrentDateTime(), 1);
    }

    /**
     * Holds the shared UV data lock while reading the repository and interpolating. It returns 0
     * when no data is stored.
     */
    public static double getCurrentUVIndex(Context context, String dateTime, int uvType) {
        synchronized (DorsalorApplication.LockUVData) {
            double result = 0;

            UVDataInfo uvDataInfo = new UvRepository(context).getUVDataInfo();

            if (uvDataInfo != null) {
                result = UVDataManager.getCurrentUVIndex(uvDataInfo, Utils.parseToCalendarWithTime(dateTime), uvType);
            }

            return result;
        }
    }

    /**
     * Finds the entry for the current hour and the one after it, then interpolates linearly by
     * minutes and rounds to one decimal. The list is treated as 24 entries in hour order, with
     * index 23 wrapping to 0.
     */
    public static double getCurrentUVIndex(UVDataInfo uvDataInfo, Calendar calendar, int uvType) {
        if (uvDataInfo == null)
            return 0;

        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = calendar.get(Calendar.MINUTE);
        int i = 0;

        // Stops at the first entry with the current hour. If that entry lies later in the hour
        // than now, the previous entry is used, wrapping from 0 to 23. If no entry has the current
        // hour, i ends at the list size and the get below throws IndexOutOfBoundsException.
        for (UVData uvData : uvDataInfo.Data) {
            if (uvData.getLocalTimeHour() == currentHour) {
                if (uvData.getLocalTimeMinutes() > currentMinutes) {
                    i--;
                    if (i < 0)
                        i = 23;
                }

                break;
            }

            i++;
        }

        UVData uvData1 = uvDataInfo.Data.get(i);
        int i2 = i+1;
        if (i2 > 23)
            i2 = 0;

        UVData uvData2 = uvDataInfo.Data.get(i2);

        double increment = 0;

        // Clear sky reads UvClearSky; any other type reads cloud corrected. The slope per minute
        // assumes entries 60 minutes apart.
        if (uvType == GlobalConstants.UV_TYPE_CLEAR_SKY) {
            increment = (uvData2.UvClearSky - uvData1.UvClearSky) / 60.0;
        } else {
            increment = (uvData2.UvCloudCorrected - uvData1.UvCloudCorrected) / 60.0;
        }

        // After wrapping back past midnight, hour 0 is treated as 24 so the minute difference
        // stays positive. For example, 00:20 after an entry at 23:30 gives 1460 − 1410 = 50.
        int current = (currentHour == 0 && uvData1.getLocalTimeHour() == 23) ? 24 :  currentHour;

        double result = 0;
        // For example, entries 12:00 → 6.0 and 13:00 → 7.2 at 12:30: the increment is 0.02 per
        // minute, the difference is 30 minutes, and the result is 6.6.
        double deltaMinuten = (current * 60 + currentMinutes) - (uvData1.getLocalTimeHour() * 60 + uvData1.getLocalTimeMinutes());

        if (uvType == GlobalConstants.UV_TYPE_CLEAR_SKY) {
            result = uvData1.UvClearSky + (increment * deltaMinuten);
        } else {
            result = uvData1.UvCloudCorrected + (increment * deltaMinuten);
        }

        // new BigDecimal(double) keeps the exact binary value, so HALF_EVEN only decides exact
        // ties.
        result = new BigDecimal(result).setScale(1, RoundingMode.HALF_EVEN).doubleValue();

        return result;
    }

    /**
     * Recommends a sunscreen for the planned intervals. It first stores each interval's dose and
     * samples, then compares the needed SPF with the products offered. When even the chosen SPF is
     * not enough, calculateShadows places shade periods. The intervals list is returned inside the
     * result and is changed in place.
     */
    public static CalculationResult calculate(Context context, ArrayList<IInterval> intervals, ArrayList<UVData> uvDataList, int uvType, float diffuseFactor,
                                              UserData userData, ArrayList<Integer> spf, boolean forWatch, float sEDDailyMax, float reflectionFactor,
                                              boolean returnForWatchSettings) {
        float requireDoseSED = 0;

        for (IInterval interval : intervals) {
            interval.setDose(calculateSEDose("NORMAL ", uvDataList, interval.getStartTotalMinutes(), interval.getStopTotalMinutes(), uvType));
            // The stored dose is the raw value; only the running total includes the diffuse share.
            requireDoseSED += (float) (interval.getDose() * (1 + diffuseFactor));
            interval.setShadowStart(0);
            interval.setShadowStop(0);

            float startPeriod = Utils.toClockDecimal(interval.getStartTotalMinutes());
            float stopPeriod = Utils.toClockDecimal(interval.getStopTotalMinutes());

            // Sample selection uses quarter-hour-rounded bounds, while the dose above used the
            // interval's exact minutes.
            startPeriod = adjust(startPeriod) * 60;
            stopPeriod = adjust(stopPeriod) * 60;

            interval.setUVData(new ArrayList<UVData>());

            for (UVData uvData : uvDataList) {
                if (uvData.getTotalMinutes() >= startPeriod && uvData.getTotalMinutes() <= stopPeriod) {
                    // The peak kept here always uses the clear-sky value; calculateShadows
                    // recomputes the peak per uvType.
                    if (uvData.UvClearSky > interval.getHighestUVValue()) {
                        interval.setHighestUVValue(uvData.UvClearSky);
                        interval.setHighestUVTime(uvData.getTotalMinutes());
                    }

                    interval.getUVData().add(uvData.copy());
                }
            }
        }

        float neededSPF = 0;

        // Without user data neededSPF stays 0, which leads to the "no SPF" result below.
        if (userData != null) {
            neededSPF = UVDataManager.getRecommendedSPF(context, requireDoseSED, userData);
        }

        Utils.log("Recommended " + neededSPF);

        boolean found = false;
        float foundSPFValue = 0;

        // A needed factor of 1 or less means the daily limit covers the dose. The result carries
        // SPF 0 and the intervals, but no DailyMaxAdjusted.
        if (neededSPF <= 1) {
            CalculationResult returnValue = new CalculationResult();
            returnValue.SPF = 0;
            returnValue.Text1 = context.getString(R.string.watch_text_no);
            returnValue.Text2 = context.getString(R.string.watch_text_spf);

            returnValue.Intervals = intervals;

            return returnValue;
        } else {
            ArrayList<Integer> realSPF = spf;

            // For the watch, the user's products are replaced by a single entry 1, and the quality
            // factor is 1.
            if (forWatch) {
                realSPF = new ArrayList<>();
                realSPF.add(1);
            }

            // Takes the first product in list order whose real value, times the quality factor, is
            // strictly greater than what is needed.
            for (Integer s : realSPF) {
                if (neededSPF < SPF.getRealSpfValue(Utils.isRiemann(context), s) * getQualityApplyFactor(forWatch)) {
                    Utils.log("Found product " + s);
                    found = true;
                    foundSPFValue = SPF.getRealSpfValue(Utils.isRiemann(context), s);
                    break;
                }
            }

            // Clears shade data from earlier runs before any result is built, so only a new
            // calculateShadows call can set it again.
            for (IInterval interval : intervals) {
                interval.setShadowStart(0);
                interval.setShadowStop(0);
                interval.setShadowDose(0);
            }

            if (found) {
                CalculationResult result = new CalculationResult();
                result.DailyMaxAdjusted = sEDDailyMax * foundSPFValue * getQualityApplyFactor(forWatch);

                if (forWatch) {
                    result.SPF = 0;
                    result.Text1 = context.getString(R.string.watch_text_no);
                    result.Text2 = context.getString(R.string.watch_text_spf);
                } else {
                    result.Text1 = context.getString(R.string.watch_text_use_spf);
                    // The value 50 is shown as "50+"; other values are converted back to the
                    // product number.
                    result.Text2 = (foundSPFValue == 50) ? "50+" : "" + SPF.getSpfNumberFromValue(Utils.isRiemann(context), foundSPFValue);
                    result.SPF = SPF.getSpfNumberFromValue(Utils.isRiemann(context), foundSPFValue);
                }

                result.Intervals = intervals;

                return result;
            } else {
                // No product was enough: the last product in the list, the highest when the list
                // comes from getSPFProducts, is used, and shade is computed for the rest.
                if (realSPF != null && realSPF.size() > 0) {
                    float real = (float) SPF.getRealSpfValue(Utils.isRiemann(context), realSPF.get(realSPF.size() - 1));

                    CalculationResult result = new CalculationResult();
                    result.DailyMaxAdjusted = sEDDailyMax * real * getQualityApplyFactor(forWatch);

                    if (neededSPF > (getQualityApplyFactor(forWatch) * real)) {
                        Utils.log("Calculate shadow");

                        if (forWatch) {
                            result.SPF = 0;
                            result.Text1 = context.getString(R.string.watch_text_no);
                            result.Text2 = context.getString(R.string.watch_text_spf);
                        } else {
                            result.Text1 = context.getString(R.string.watch_text_use_spf);
                            result.Text2 = (real == 50) ? "50+" : "" + SPF.getSpfNumberFromValue(Utils.isRiemann(context), real);
                            result.SPF = SPF.getSpfNumberFromValue(Utils.isRiemann(context), real);
                        }

                        // Here returnForWatchSettings decides whether calculateShadows may shorten
                        // the intervals; the empty-list branch below always passes false.
                        result.ContainsShadows = UVDataManager.calculateShadows(real, intervals, uvDataList, uvType,
                                diffuseFactor, sEDDailyMax, reflectionFactor, forWatch, returnForWatchSettings, false).FoundShadow;
                    }

                    result.Intervals = intervals;

                    return result;
                } else {
                    // With no products given, the need is divided by the quality factor and mapped
                    // to the smallest standard level that covers it. For example, 12.5 maps to 15,
                    // and anything above 40 maps to 50 ("50+"). result.SPF is not set in this
                    // branch.
                    float neededSPFV = neededSPF / getQualityApplyFactor(forWatch);
                    float real = 0;
                    CalculationResult result = new CalculationResult();

                    result.Text1 = context.getString(R.string.watch_text_use_spf);

                    if (Utils.isRiemann(context)) {
                        if (neededSPFV <= SPF.getRealSpfValue(true, 15)) {
                            result.Text2 = ("15");
                            real = SPF.getRealSpfValue(true, 15);
                        } else if (neededSPFV > SPF.getRealSpfValue(true, 15) && neededSPFV <= SPF.getRealSpfValue(true, 20)) {
                            result.Text2 = ("20");
                            real = SPF.getRealSpfValue(true, 20);
                        } else if (neededSPFV > SPF.getRealSpfValue(true, 20) && neededSPFV <= SPF.getRealSpfValue(true, 30)) {
                            result.Text2 = ("30");
                            real = SPF.getRealSpfValue(true, 30);
                        } else {
                            result.Text2 = ("50+");
                            real = SPF.getRealSpfValue(true, 50);
                        }
                    } else {
                        if (neededSPFV <= 5) {
                            result.Text2 = ("5");
                            real = 5;
                        } else if (neededSPFV > 5 && neededSPFV <= 10) {
                            result.Text2 = ("10");
                            real = 10;
                        } else if (neededSPFV > 10 && neededSPFV <= 15) {
                            result.Text2 = ("15");
                            real = 15;
                        } else if (neededSPFV > 15 && neededSPFV <= 20) {
                            result.Text2 = ("20");
                            real = 20;
                        } else if (neededSPFV > 20 && neededSPFV <= 25) {
                            result.Text2 = ("25");
                            real = 25;
                        } else if (neededSPFV > 25 && neededSPFV <= 30) {
                            result.Text2 = ("30");
                            real = 30;
                        } else if (neededSPFV > 30 && neededSPFV <= 40) {
                            result.Text2 = ("40");
                            real = 40;
                        } else {
                            result.Text2 = ("50+");
                            real = 50;
                        }
                    }

                    result.DailyMaxAdjusted = sEDDailyMax * real * getQualityApplyFactor(forWatch);

                    // Shade is computed only when even the chosen level, times the quality factor,
                    // is below the need.
                    if (neededSPF > (getQualityApplyFactor(forWatch) * real)) {
                        Utils.log("Calculate shadow");
                        result.ContainsShadows = UVDataManager.calculateShadows(real, intervals, uvDataList, uvType,
                                diffuseFactor, sEDDailyMax, reflectionFactor, forWatch, false, false).FoundShadow;
                    }

                    result.Intervals = intervals;

                    return result;
                }
            }
        }
    }

    /**
     * Recomputes every interval's dose (with diffuse) and peak, then compares the total with the
     * adjusted daily limit. If the total is over, it places shade windows of growing width around
     * the peak of the highest-UV interval. When an interval is fully shaded it moves on to the
     * next unused interval with the highest peak. Interval fields are changed in place; the
     * returned result reports the limit, the remaining excess and dialog flags.
     */
    public static ShadowResult calculateShadows(float usedSPFReal, ArrayList<IInterval> intervals, ArrayList<UVData> uvDataList, int uvType,
                                                float diffuseFactor, float sEDDailyMax, float reflectionFactor, boolean forWatch,
                                                boolean skipAdjust, boolean skipAdjustSPF) {
        ShadowResult result = new ShadowResult();

        float currentDose = 0;
        float startTime = 0;
        float stopTime = 0;

        for (IInterval i : intervals) {
            startTime = Utils.toClockDecimal(i.getStartTotalMinutes());
            stopTime = Utils.toClockDecimal(i.getStopTotalMinutes());

            // Bounds are rounded to quarter hours in minutes, so doses and cache keys use the same
            // grid as calculate.
            startTime = adjust(startTime) * 60;
            stopTime = adjust(stopTime) * 60;

            i.setDose(UVDataManager.calculateSEDose("YY NORMAL", uvDataList, startTime, stopTime, uvType));
            // The dose stored here includes the diffuse share, unlike the raw value calculate
            // stores.
            i.setDose((float) (i.getDose() * (1 + diffuseFactor)));
            i.setUsed(false);
            i.setHighestUVValue(0);
            i.setHighestUVTime(0);
            i.setShadowStart(0);
            i.setShadowStop(0);

            currentDose += i.getDose();

            i.setUVData(new ArrayList<UVData>());

            for (UVData uvData : uvDataList) {
                if (uvData.getTotalMinutes() >= startTime && uvData.getTotalMinutes() <= stopTime) {
                    if (uvType == GlobalConstants.UV_TYPE_CLEAR_SKY) {
                        if (uvData.UvClearSky > i.getHighestUVValue()) {
                            i.setHighestUVValue(uvData.UvClearSky);
                            // The peak time is stored 15 minutes after the peak sample's time and
                            // centres the first shade window.
                            i.setHighestUVTime(uvData.getTotalMinutes() + 15);
                        }
                    } else {
                        if (uvData.UvCloudCorrected > i.getHighestUVValue()) {
                            i.setHighestUVValue(uvData.UvCloudCorrected);
                            i.setHighestUVTime(uvData.getTotalMinutes() + 15);
                        }
                    }

                    i.getUVData().add(uvData.copy());
                }
            }
        }

        // Picks the interval holding the single highest sample; ties keep the earlier interval.
        // The index stays -1 if no sample is above 0.
        double highestValue = 0;
        int highestIntervalIndex = -1;
        int counter = 0;

        for (IInterval i : intervals) {
            for (UVData item : i.getUVData()) {
                if (uvType == GlobalConstants.UV_TYPE_CLEAR_SKY) {
                    if (highestValue < item.UvClearSky) {
                        highestValue = item.UvClearSky;
                        highestIntervalIndex = counter;
                    }
                } else {
                    if (highestValue < item.UvCloudCorrected) {
                        highestValue = item.UvCloudCorrected;
                        highestIntervalIndex = counter;
                    }
                }
            }

            counter++;
        }

        // With skipAdjustSPF the unscaled daily limit is used, so no sunscreen effect is assumed.
        if (skipAdjustSPF) {
            result.DailyMaxAdjusted = sEDDailyMax;
            result.RequireDoseInTheShadow = result.DailyMaxAdjusted - currentDose;
        } else {
            result.DailyMaxAdjusted = sEDDailyMax * usedSPFReal * getQualityApplyFactor(forWatch);
            result.RequireDoseInTheShadow = result.DailyMaxAdjusted - currentDose;
        }

        // A negative value means the total is over the limit; its size is the dose that shade must
        // remove.
        if (result.RequireDoseInTheShadow < 0) {
            if (result.RequireDoseInTheShadow < 0) {
                result.RequireDoseInTheShadow = result.RequireDoseInTheShadow * -1;
            }

            float intervalStart = intervals.get(highestIntervalIndex).getStartTotalMinutes();
            float intervalStop = intervals.get(highestIntervalIndex).getStopTotalMinutes();
            float highestUVTime = intervals.get(highestIntervalIndex).getHighestUVTime();
            float neededDose = intervals.get(highestIntervalIndex).getDose();
            float timeToAdjust = intervals.get(highestIntervalIndex).getIntervalMinutes();

            // Despite its name this is a width in minutes; it starts at 15 and grows by 15 per
            // step.
            float addHours = 15;

            while (true) {
                // The window is centred on the peak. If it runs past the interval's stop, it is
                // moved to end at the stop; otherwise, if it starts before the interval's start,
                // it begins at the start. For example, a peak of 720 with width 30 gives 705–735.
                float startShadow = highestUVTime - addHours / 2;
                float stopShadow = highestUVTime + addHours / 2;

                if (stopShadow > intervalStop) {
                    startShadow = adjust(Utils.toClockDecimal(intervalStop)) * 60 - addHours;
                    stopShadow = intervalStop;
                } else if (startShadow < intervalStart) {
                    stopShadow = adjust(Utils.toClockDecimal(intervalStart)) * 60 + addHours;
                    startShadow = intervalStart;
                }

                float dummyVariable = Utils.toClockDecimal(startShadow);
                float dummyVariable2 = Utils.toClockDecimal(stopShadow);

                float shadowStart = adjust(dummyVariable) * 60;
                float shadowStop = adjust(dummyVariable2) * 60;

                float shadowedDose = UVDataManager.calculateSEDose("SHADOW", uvDataList, shadowStart, shadowStop, uvType);
                // Shade blocks the dose except for the shine-through and reflection shares; the
                // diffuse factor is not applied to this sum.
                shadowedDose = shadowedDose * (1 - GlobalConstants.SHINE_THROUGH_FACTOR - reflectionFactor);

                if (shadowedDose >= result.RequireDoseInTheShadow) {
                    // A window that fits inside the interval is recorded as its shade period, and
                    // the search ends.
                    if (timeToAdjust >= addHours) {
                        intervals.get(highestIntervalIndex).setShadowStart(Utils.toClockDecimal(shadowStart));
                        intervals.get(highestIntervalIndex).setShadowStop(Utils.toClockDecimal(shadowStop));
                        intervals.get(highestIntervalIndex).setShadowDose(shadowedDose);
                        intervals.get(highestIntervalIndex).adjustShadowFactors();
                        intervals.get(highestIntervalIndex).setUsed(true);
                    } else {
                        // A window wider than the interval means the whole interval is shaded. Its
                        // blocked share is subtracted and the search continues on the next
                        // interval with width 15.
                        intervals.get(highestIntervalIndex).setShadowStart(Utils.toClockDecimal(intervalStart));
                        intervals.get(highestIntervalIndex).setShadowStop(Utils.toClockDecimal(intervalStop));
                        intervals.get(highestIntervalIndex).setShadowDose(neededDose);
                        intervals.get(highestIntervalIndex).adjustShadowFactors();

                        result.RequireDoseInTheShadow = result.RequireDoseInTheShadow - (neededDose * (1 - GlobalConstants.SHINE_THROUGH_FACTOR - reflectionFactor));

                        intervals.get(highestIntervalIndex).setUsed(true);

                        // Only unused intervals with a peak above 0 can follow. When none is left,
                        // the result asks for a dialog.
                        highestIntervalIndex = getNextInterval(intervals);

                        if (highestIntervalIndex != -1) {
                            addHours = 15;

                            intervalStart = intervals.get(highestIntervalIndex).getStartTotalMinutes();
                            intervalStop = intervals.get(highestIntervalIndex).getStopTotalMinutes();
                            highestUVTime = intervals.get(highestIntervalIndex).getHighestUVTime();
                            neededDose = intervals.get(highestIntervalIndex).getDose();
                            timeToAdjust = intervals.get(highestIntervalIndex).getIntervalMinutes();
                        } else {
                            result.ShowDialog = true;

                            break;
                        }

                        continue;
                    }

                    break;
                } else {
                    // Not enough shade yet: the window widens by 15 minutes. It is rebuilt here
                    // only to test whether it now spans the whole rounded interval; the top of the
                    // loop rebuilds it again.
                    addHours += 15;

                    // Widen the shadow window around the peak time
                    startShadow = highestUVTime - addHours / 2;
                    stopShadow = highestUVTime + addHours / 2;

                    if (stopShadow > intervalStop) {
                        startShadow = adjust(Utils.toClockDecimal(intervalStop)) * 60 - addHours;
                        stopShadow = intervalStop;
                    } else if (startShadow < intervalStart) {
                        stopShadow = adjust(Utils.toClockDecimal(intervalStart)) * 60 + addHours;
                        startShadow = intervalStart;
                    }

                    dummyVariable = Utils.toClockDecimal(startShadow);
                    dummyVariable2 = Utils.toClockDecimal(stopShadow);

                    shadowStart = adjust(dummyVariable) * 60;
                    shadowStop = adjust(dummyVariable2) * 60;

                    // Once the window spans the interval, the whole interval is marked shaded, its
                    // blocked share is subtracted, and the search moves on. The search ends when
                    // every interval is used.
                    if (shadowStart <= adjust(Utils.toClockDecimal(intervalStart)) * 60 && shadowStop >= adjust(Utils.toClockDecimal(intervalStop)) * 60) {
                        intervals.get(highestIntervalIndex).setUsed(true);
                        intervals.get(highestIntervalIndex).setShadowStart(Utils.toClockDecimal(intervalStart));
                        intervals.get(highestIntervalIndex).setShadowStop(Utils.toClockDecimal(intervalStop));
                        intervals.get(highestIntervalIndex).setShadowDose(neededDose);

                        result.RequireDoseInTheShadow = result.RequireDoseInTheShadow - (neededDose * (1 - GlobalConstants.SHINE_THROUGH_FACTOR - reflectionFactor));

                        int counter2 = 0;

                        for (IInterval item : intervals) {
                            if (item.getUsed()) {
                                counter2++;
                            }
                        }

                        if (counter2 == intervals.size()) {
                            // With skipAdjust the intervals are left as they are. FromMoveEvent
                            // only reports whether any of them had hit a start or stop flag.
                            if (skipAdjust) {
                                boolean needUpdate = false;

                                for (IInterval item : intervals) {
                                    if (item.getHitStop()) {
                                        needUpdate = true;
                                    } else if (item.getHitStart()) {
                                        needUpdate = true;
                                    }
                                }

                                intervals.get(highestIntervalIndex).adjustShadowFactors();

                                result.ShowDialog = true;

                                result.FromMoveEvent = needUpdate;

                                break;
                            } else {
                                boolean needUpdate = false;

                                // Otherwise each interval flagged at its stop loses a quarter hour
                                // at the end, or one flagged at its start loses a quarter at the
                                // beginning. All flags are then cleared.
                                for (IInterval item : intervals) {
                                    if (item.getHitStop()) {
                                        item.setStop(adjust(item.getStop() - 0.25f));
                                        needUpdate = true;
                                    } else if (item.getHitStart()) {
                                        item.setStart(adjust(item.getStart() + 0.25f));
                                        needUpdate = true;
                                    }

                                    item.setHitStart(false);
                                    item.setHitStop(false);
                                }

                                intervals.get(highestIntervalIndex).adjustShadowFactors();

                                result.ShowDialog = true;

                                result.FromMoveEvent = needUpdate;

                                break;
                            }
                        }

                        highestIntervalIndex = getNextInterval(intervals);

                        if (highestIntervalIndex != -1) {
                            addHours = 15;

                            intervalStart = intervals.get(highestIntervalIndex).getStartTotalMinutes();
                            intervalStop = intervals.get(highestIntervalIndex).getStopTotalMinutes();
                            highestUVTime = intervals.get(highestIntervalIndex).getHighestUVTime();
                            neededDose = intervals.get(highestIntervalIndex).getDose();
                            timeToAdjust = intervals.get(highestIntervalIndex).getIntervalMinutes();
                        } else {
                            result.ShowDialog = true;

                            break;
                        }
                    }
                }
            }
        }

        // Keeps every shade period within its interval's start and stop. FoundShadow is set when
        // any interval has shade minutes.
        for (IInterval item : intervals) {
            if (item.getShadowMinutes() > 0) {
                if (item.getShadowStart() < item.getStart()) {
                    item.setShadowStart(item.getStart());
                }

                if (item.getShadowStop() > item.getStop()) {
                    item.setShadowStop(item.getStop());
                }

                result.FoundShadow = true;
            }
        }

        return result;
    }

    /**
     * Returns the index of the unused interval with the highest stored peak; ties keep the earlier
     * one. It returns -1 when every remaining interval is used or has a peak of 0.
     */
    private static int getNextInterval(ArrayList<IInterval> list) {
        int counter = 0;
        int foundIndex = -1;
        double highestUvValue = 0;

        for (IInterval item : list) {
            if (item.getHighestUVValue() > highestUvValue && !item.getUsed()) {
                highestUvValue = item.getHighestUVValue();
                foundIndex = counter;
            }

            counter++;
        }

        return foundIndex;
    }

    /**
     * Ratio threshold for sunglasses, compared with the scaled cloud ratio. It is 0.8 for skin
     * types 1–6 and 0 for any other value.
     */
    public static double getProtectionDoseGlasses(int skinType) {
        double result = 0;

        switch (skinType) {
            case 1: result = 0.8; break;
            case 2: result = 0.8; break;
            case 3: result = 0.8; break;
            case 4: result = 0.8; break;
            case 5: result = 0.8; break;
            case 6: result = 0.8; break;
        }

        return result;
    }

    /**
     * Total-dose threshold for a hat by skin type 1–6, rising from 1.5 to 10; other values give 0.
     * The T-shirt table below holds the same numbers.
     */
    public static double getProtectionDoseHat(int skinType) {
        double result = 0;

        switch (skinType) {
            case 1: result = 1.5; break;
            case 2: result = 3; break;
            case 3: result = 4; break;
            case 4: result = 5.5 ;break;
            case 5: result = 7; break;
            case 6: result = 10; break;
        }

        return result;
    }

    public static double getProtectionDoseTShirt(int skinType) {
        double result = 0;

        switch (skinType) {
            case 1: result = 1.5; break;
            case 2: result = 3; break;
            case 3: result = 4; break;
            case 4: result = 5.5 ;break;
            case 5: result = 7; break;
            case 6: result = 10; break;
        }

        return result;
    }

    /**
     * Peak-UV threshold for sunglasses: 3 for skin types 1–6, and 0 otherwise, which always meets
     * the test.
     */
    public static double getProtectionUVGlasses(int skinType) {
        double result = 0;

        switch (skinType) {
            case 1: result = 3; break;
            case 2: result = 3; break;
            case 3: result = 3; break;
            case 4: result = 3; break;
            case 5: result = 3; break;
            case 6: result = 3; break;
        }

        return result;
    }


    /**
     * Peak-UV threshold for a hat by skin type, from 3 up to 8 for types 5 and 6. The T-shirt
     * table holds the same values, so both items are always added or left out together.
     */
    public static double getProtectionUVHat(int skinType) {
        double result = 0;

        switch (skinType) {
            case 1: result = 3; break;
            case 2: result = 4; break;
            case 3: result = 5; break;
            case 4: result = 7; break ;
            case 5: result = 8; break;
            case 6: result = 8; break;
        }

        return result;
    }

    public static double getProtectionUVTShirt(int skinType) {
        double result = 0;

        switch (skinType) {
            case 1: result = 3; break;
            case 2: result = 4; break;
            case 3: result = 5; break;
            case 4: result = 7; break ;
            case 5: result = 8; break;
            case 6: result = 8; break;
        }

        return result;
    }
}
