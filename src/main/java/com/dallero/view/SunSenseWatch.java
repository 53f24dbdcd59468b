/*
 * Draws a sun-exposure planner as a 12-hour clock face and lets the user drag its time intervals.
 * onSizeChanged derives every size from the view width; setAccount picks the watch type and sets
 * the daily dose allowance; setUVData supplies the 15-minute UV forecast. Each onDraw runs
 * calculate, which fills in the dose and UV data for each interval, asks UVDataManager for a
 * recommended SPF and may compute shade periods. It then paints the cached static face from
 * drawWatch and overlays the intervals, centre circle and protection icons. Touch events move the
 * interval pins using the hit boxes recorded by drawPin in the previous draw, snap them to quarter
 * hours and recalculate. Readings are guarded by DorsalorApplication.LockReadings and calculation
 * by LockCalculation.
 */
package com.dallero.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.coin.CoinReadingUVI;
import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.coin.IntervalData;
import com.dallero.data.entity.uv.SPF;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class SunSenseWatch extends View {

    /**
     * Watch type before setAccount runs; drawCenterCircle draws nothing in this state.
     */
    public final static int WATCH_TYPE_NONE = -1;

    /**
     * Chosen by setAccount for any DeviceType other than 0 or 2; the centre shows the allowed
     * daily dose to one decimal.
     */
    public final static int WATCH_TYPE_ONE = 0;

    /**
     * Chosen for DeviceType 0 or 2; the centre shows the dose percentage, and the start of an
     * interval is held at the current time or later.
     */
    public final static int WATCH_TYPE_PRO = 1;

    /**
     * Subtracted from every angle so that time 0 (12 o'clock) points straight up rather than to
     * the right, which is where 0 radians lies.
     */
    public final static float PI_OVER_TWO = (float) (Math.PI / 2.0f);

    public final static float TWO_PI = (float) (Math.PI * 2.0f);

    /**
     * View size in pixels, kept as doubles for the angle maths in onTouchEvent.
     */
    private double m_Width = 0.0;

    private double m_Height = 0.0;

    private double m_HalfWidth = 0.0;

    private double m_HalfHeight = 0.0;

    private Context m_Context;

    private Paint m_Paint;

    private Paint m_PaintBlack;

    private Paint m_PaintWhite;

    private Paint m_PaintGray2;

    private Paint m_PaintTransparent;

    private Paint m_PaintInterval;

    private Paint m_PaintDoubleGlassLight;

    private Paint m_PaintWatchRing;

    private Paint m_PaintUV;

    /**
     * Degrees per hour on the face: init sets it to 360 / 12 = 30.
     */
    private float m_Degrees;

    private UVDataInfo m_Info = new UVDataInfo();

    private float m_Density;

    private UserData m_User;

    private AccountData m_Account;

    private boolean m_NoSPF = false;

    private boolean m_First = true;

    /**
     * Hours per full turn of the face; times are divided by it to get a fraction of a revolution,
     * so 15.0 hours gives 1.25 turns, which sits at the 3 o'clock position.
     */
    private float m_Interval = 12f;

    private float m_CenterX = 0.0f;

    private float m_CenterY = 0.0f;

    private float m_Radius = 0.0f;

    private float m_RadiusPin = 0.0f;

    private float m_PindHead = 0.0f;

    private RectF m_RectWatch;

    private RectF m_RectWatchInterval;

    private RectF m_RectBlackCircle;

    private RectF m_RectUVValues;

    /**
     * Chooses clear-sky or cloud-corrected UV values for the tick colours and the dose
     * calculations.
     */
    private int m_UVType;

    /**
     * At most three intervals; both addInterval overloads refuse to go past three, and
     * removeInterval never drops the last one.
     */
    private ArrayList<IInterval> m_Intervals = new ArrayList<IInterval>();

    private ArrayList<Integer> m_AccountSPFs = new ArrayList<Integer>();

    /**
     * 15-minute UV values used for every dose, shade and protection calculation, as opposed to
     * m_Info, which drives the drawn ticks.
     */
    private ArrayList<UVData> m_UVData15Minutes = new ArrayList<UVData>();

    /**
     * Shared with other threads through DorsalorApplication.LockReadings; read only through
     * getReadings.
     */
    private ArrayList<CoinReadingUVI> m_ReadingsUVI = new ArrayList<CoinReadingUVI>();

    private OnCircleHitListener m_HitListener;

    private OnCircleUpdateListener m_Listener;

    private boolean m_HitCenterCircle = false;

    /**
     * Added to 1 as a dose multiplier, so a factor of 0.25 turns a dose of 3.0 into 3.75.
     */
    private float m_ReflectionFactor = 0.0f;

    private float m_DiffuseFactor = 0.0f;

    /**
     * Daily maximum for the user without sunscreen, from UVDataManager.getSEDDailyMax.
     */
    private float m_DailyMax;

    /**
     * Working allowance. It is recomputed by calculate and both time-in-the-sun searches, and
     * reduced by m_AccumulatedDose whenever readings exist.
     */
    private float m_DailyMaxAdjusted;

    /**
     * Allowance fixed at setAccount time. It is the divisor for m_Percentage and the number shown
     * on the ONE watch and in the info text.
     */
    private float m_DailyMaxAdjustedReal;

    /**
     * Off-screen layer for the face, hour labels, UV ticks and readings. drawWatch creates it once
     * at the size current on the first draw and clears it on every draw after that.
     */
    private Bitmap m_Bitmap;

    /**
     * Current time in decimal hours, set by setTime and used only for the time indicator.
     */
    private float m_CurrentTime = 0.0f;

    private float m_SensitivityFactor;

    private Bitmap m_BitmapLogo;

    private Bitmap m_BitmapProtectionBack;

    private Bitmap m_BitmapProtectionGlass;

    private Bitmap m_BitmapProtectionShirt;

    private Bitmap m_BitmapProtectionCap;

    private Bitmap m_BitmapProtectionGlassOn;

    private Bitmap m_BitmapProtectionShirtOn;

    private Bitmap m_BitmapProtectionCapOn;

    private Bitmap m_BitmapCenterCircle;

    private Bitmap m_BitmapCenterCircleGreen;

    private Bitmap m_BitmapCenterCircleOrange;

    private Bitmap m_BitmapCenterCircleRed;

    private Bitmap m_BitmapTimeIndicator;

    private Bitmap m_BitmapUmbrella;

    private boolean m_ShowDialog = false;

    private float m_CurrentSPFValue = 0.0f;

    /**
     * Latest minute the forward search may extend to. drawWatch sets it to the whole hour at the
     * end of the visible window, for example 18 * 60 = 1080.
     */
    private int m_WatchLastTime = 18 * 60;

    private String m_LogoPath = "";

    private String m_Text1 = "";

    private RectF m_RectCenterCircle;

    /**
     * Decides which logo and centre bitmap init loads, what the centre circle shows, and whether
     * the start pin can be grabbed.
     */
    private int m_WatchType = WATCH_TYPE_NONE;

    private boolean m_Connected = false;

    private ArrayList<Integer> m_Protections = new ArrayList<Integer>();

    private Paint m_PaintShadowInterval;

    private OnBadCalculationListener m_BadCalculationListener;

    /**
     * Dose reported from outside through setAccumulatedDose; subtracted from the allowance
     * whenever any readings are present.
     */
    private double m_AccumulatedDose;

    /**
     * True only after a dose has arrived while connected. The PRO centre shows "-- %" until then,
     * and a disconnect clears it again.
     */
    private boolean m_DidReceiveDose = false;

    /**
     * Accumulated dose as a percentage of m_DailyMaxAdjustedReal. It picks the green, orange or
     * red centre bitmap on the PRO watch.
     */
    private double m_Percentage;

    /**
     * Each constructor runs init with m_WatchType still WATCH_TYPE_NONE, so the type-specific logo
     * and centre bitmap are loaded only when setAccount calls init again.
     */
    public SunSenseWatch(Context context) {
        super(context);
        init(context);
    }

    public SunSenseWatch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SunSenseWatch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Replaces any logo from init with one decoded from a file; drawProtection skips the logo if
     * decoding gives null.
     */
    public void setLogo(String logo) {
        m_LogoPath = logo;
        m_BitmapLogo = BitmapFactory.decodeFile(m_LogoPath);
    }

    public void setConnected(boolean connected) {
        m_Connected = connected;
        // A disconnect forces the PRO centre back to "-- %" until setAccumulatedDose is called
        // again.
        if (!m_Connected) {
            m_DidReceiveDose = false;
        }
    }

    public void setAccumulatedDose(double dose) {
        m_AccumulatedDose = dose;
        // Example: a dose of 2.0 with an allowance of 8.0 gives 25%. Before setAccount the divisor
        // is 0, and double division then gives Infinity or NaN instead of throwing.
        m_Percentage = m_AccumulatedDose / (double) m_DailyMaxAdjustedReal * 100.0;
        Utils.log("WATCH DOSE " + m_AccumulatedDose + " " + m_Percentage + " " + m_DailyMaxAdjustedReal);
        m_DidReceiveDose = true;
        // Rebuilds the plan from scratch with one interval starting now. This dereferences m_User,
        // so setAccount must have run first.
        initWatchWithTimeInTheSunWithFromNow();
    }

    public void setReadings(ArrayList<CoinReadingUVI> readings) {
        synchronized (DorsalorApplication.LockReadings) {
            m_ReadingsUVI = readings;
        }
    }

    /**
     * Returns the live shared list rather than a copy. A null list is replaced by an empty one so
     * callers can iterate and check size.
     */
    private ArrayList<CoinReadingUVI> getReadings() {
        synchronized (DorsalorApplication.LockReadings) {
            if (m_ReadingsUVI == null) {
                m_ReadingsUVI = new ArrayList<CoinReadingUVI>();
            }
            for (CoinReadingUVI reading : m_ReadingsUVI) {
                // A reading of exactly 0 is rewritten in place to 0.9. drawReading paints 0.9 in
                // cyan, so the reading still shows as a thin arc of 0.9 steps.
                if (reading.Uvi == 0)
                    reading.Uvi = 0.9;
            }
            return m_ReadingsUVI;
        }
    }

    public void setTime(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int totalMinutes = (hour * 60) + minute;
        // Stores decimal hours, so 14:30 gives 870 minutes and 14.5.
        m_CurrentTime = totalMinutes / 60.0f;
    }

    /**
     * Builds the HTML explanation for the current plan. The shade-warning text takes priority;
     * otherwise the wording depends on whether the SPF is 1 (none) and on whether any interval has
     * shade minutes.
     */
    public Spanned getInfoText() {
        boolean shadows = false;
        for (IInterval interval : m_Intervals) {
            if (interval.getShadowMinutes() > 0) {
                shadows = true;
                break;
            }
        }
        String text = "";
        if (m_ShowDialog) {
            text = "<b>" + getContext().getString(R.string.wathc_text_sunsense_warning) + "</b>";
        }
        else {
            // An SPF of 1 means no sunscreen. onDraw also forces this value when the UV data is
            // too old, which switches the text to the no-SPF wording.
            if (m_CurrentSPFValue == 1f) {
                if (shadows) {
                    text = m_Context.getString(R.string.watch_text_sunsense_no_spf_with_shades);
                }
                else {
                    text = m_Context.getString(R.string.watch_text_sunsense_no_spf);
                }
            }
            else {
                String spf = "";
                if (m_CurrentSPFValue == 50f) {
                    // An SPF of 50 is shown as "50+", and any other value as a whole number put
                    // into the "XX" placeholder.
                    spf = "50+";
                }
                else {
                    spf = (int) m_CurrentSPFValue + "";
                }
                if (shadows) {
                    text = m_Context.getString(R.string.watch_text_sunsense_spf_with_shades);
                    text = text.replace("XX", spf);
                }
                else {
                    text = m_Context.getString(R.string.watch_text_sunsense_spf);
                    text = text.replace("XX", spf);
                }
            }
        }
        if (m_WatchType == WATCH_TYPE_ONE) {
            // Only the ONE watch adds the allowance line, formatted with one decimal in the
            // default locale.
            text = text + "<br />" + m_Context.getString(R.string.watch_text_sunsense_exceed_uvi).replace("XX",
                    String.format("%.1f", m_DailyMaxAdjustedReal));
        }
        return Html.fromHtml(text);
    }

    /**
     * Must be called before anything that touches m_User, including addInterval, the
     * time-in-the-sun searches and drawCenterCircle. user must not be null, because DeviceType is
     * read straight away.
     */
    public void setAccount(AccountData account, UserData user, boolean noSPF) {
        m_Account = account;
        m_User = user;
        m_NoSPF = noSPF;
        if (m_User.DeviceType == 0 || m_User.DeviceType == 2) {
            m_WatchType = WATCH_TYPE_PRO;
        }
        else {
            m_WatchType = WATCH_TYPE_ONE;
        }
        // The first product SPF becomes the working SPF. If there is no product, no-SPF mode is
        // forced and the list becomes the single value 1, so getSPFS never returns an empty list
        // after this.
        m_AccountSPFs = UVDataManager.getSPFProducts(getContext(), m_Account.SPF);
        m_DailyMax = UVDataManager.getSEDDailyMax(getContext(), m_User);
        float spf = 1f;
        if (!m_NoSPF) {
            if (m_AccountSPFs.size() > 0) {
                spf = m_AccountSPFs.get(0);
            }
            else {
                m_NoSPF = true;
            }
        }
        m_CurrentSPFValue = spf;
        if (m_NoSPF) {
            m_AccountSPFs = new ArrayList<Integer>();
            m_AccountSPFs.add(1);
        }
        float qualityFactor = UVDataManager.getQualityApplyFactor(m_NoSPF);
        // The allowance is the sun-only maximum times the SPF times the quality factor. For
        // example, 2.5 × 30 × 0.5 = 37.5. At this point the raw product number is used, while
        // calculate later uses SPF.getRealSpfValue.
        m_DailyMaxAdjusted = m_DailyMax * spf * qualityFactor;
        m_DailyMaxAdjustedReal = m_DailyMaxAdjusted;
        // A new account starts with no dose and 0%.
        m_AccumulatedDose = 0.0;
        m_Percentage = 0.0;
        // Runs init again so the logo and centre bitmap match the watch type just chosen. It also
        // resets every Paint and recomputes the geometry.
        init(m_Context);
    }

    public float getSensitivityFactor() {
        return m_SensitivityFactor;
    }

    public ArrayList<Integer> getSPFS() {
        return m_AccountSPFs;
    }

    /**
     * info feeds the drawn hour ticks, and data feeds every dose calculation. Both are kept as
     * given.
     */
    public void setUVData(UVDataInfo info, ArrayList<UVData> data) {
        m_First = true;
        m_Info = info;
        m_UVData15Minutes = data;
    }

    public void setUVType(int type) {
        m_First = true;
        m_UVType = type;
    }

    public void setReflectionFactor(float reflection) {
        m_ReflectionFactor = reflection;
    }

    public void setDiffuseFactor(float diffuse) {
        m_DiffuseFactor = diffuse;
    }

    public float getReflectionFactor() {
        return m_ReflectionFactor;
    }

    public float getDiffuseFactor() {
        return m_DiffuseFactor;
    }

    public void setOnCircleHitListener(OnCircleHitListener listener) {
        m_HitListener = listener;
    }

    public void setOnCicleUpdateListener(OnCircleUpdateListener listener) {
        m_Listener = listener;
    }

    public void setOnBadCalculationListener(OnBadCalculationListener listener) {
        m_BadCalculationListener = listener;
    }

    public float getDailyMax() {
        return m_DailyMax;
    }

    public float getDailyMaxAdjusted() {
        return m_DailyMaxAdjusted;
    }

    public void clearIntervals() {
        m_Intervals.clear();
    }

    /**
     * Appends a 30-minute interval that starts half an hour after the last stop. For example, a
     * last stop of 10.0 gives 10.5 to 11.0. Nothing is added once the new stop would pass 24. The
     * first interval defaults to 8 to 9.
     */
    public void addInterval() {

        if (m_Intervals.size() < 3) {
            if (m_Intervals.size() > 0) {

                float start = m_Intervals.get(m_Intervals.size() - 1).getStop() + 0.5f;
                float stop = start + 0.5f;

                if (stop <= 24) {
                    addInterval(start, stop, 0.0f, 0.0f, m_User.UserUuid);
                }
            }
            else {
                addInterval(8.0f, 9.0f, 0.0f, 0.0f, m_User.UserUuid);
            }
        }
    }

    public ArrayList<IInterval> getIntervals() {
        if (m_Intervals != null) {
            return m_Intervals;
        }
        return new ArrayList<IInterval>();
    }

    /**
     * Adds a fully specified interval for today and quietly ignores the call when three already
     * exist.
     */
    public void addInterval(float start, float stop, float shadowStart, float shadowStop, String userUUID) {
        if (m_Intervals.size() < 3) {
            IntervalData interval = new IntervalData();
            interval.Start = start;
            interval.Stop = stop;
            interval.Day = Utils.getCurrentDate();
            interval.UserUUID = userUUID;
            // The factor records which half of the day a time falls in on the 12-hour face: 1
            // before noon and 2 from noon on. onTouchEvent adds 12 to a dragged time when the
            // factor is 2.
            if (interval.Start < 12) {
                interval.FactorStart = 1.0f;
            }
            else {
                interval.FactorStart = 2.0f;
            }
            if (interval.Stop < 12) {
                interval.FactorStop = 1.0f;
            }
            else {
                interval.FactorStop = 2.0f;
            }
            interval.UserUUID = m_User.UserUuid;
            interval.ShadowStart = shadowStart;
            interval.ShadowStop = shadowStop;
            m_Intervals.add(interval);
        }
    }

    /**
     * Always leaves at least one interval, so drawing and touch handling always have something to
     * work with.
     */
    public void removeInterval() {
        if (m_Intervals.size() > 1) {
            m_Intervals.remove(m_Intervals.size() - 1);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every drawing size is a multiple of m_Density. Here it is rescaled so the face keeps its
        // proportions at any width.
        super.onSizeChanged(w, h, oldw, oldh);
        m_Width = w;
        m_Height = h;
        float density = m_Context.getResources().getDisplayMetrics().density;
        float dp = convertPixelsToDp(w, m_Context);
        // The face is laid out for a 280 dp width. A 560 px view at density 2 and 320 dpi is 280
        // dp, which gives m_Density 2. A zero width makes every size zero until a real size
        // arrives.
        m_Density = density * dp / 280.0f;
        m_HalfWidth = (double) m_Width / 2.0f;
        m_HalfHeight = (double) m_Height / 2.0f;
        m_CenterX = (float) ((double) m_Width / 2.0f);
        m_CenterY = (float) ((double) m_Height / 2.0f);
        // The face sits 20 units in from the edge. Pins sit 5 units outside it, and the UV tick
        // ring is pushed out by half of its 8-unit stroke plus a margin.
        m_Radius = (float) ((double) m_Width / 2.0f) - 20.0f * m_Density;
        m_RadiusPin = m_Radius + 5.0f * m_Density;
        m_PindHead = 10.0f * m_Density;
        float stroke = 6.0f * m_Density;
        m_RectUVValues = new RectF(m_CenterX - (m_Radius + stroke), m_CenterY - (m_Radius + stroke), m_CenterX
                + (m_Radius + stroke), m_CenterY + (m_Radius + stroke));
        m_RectBlackCircle = new RectF(m_CenterX - m_Radius, m_CenterY - m_Radius, m_CenterX + m_Radius, m_CenterY
                + m_Radius);
        m_RectWatch = new RectF(m_CenterX - m_Radius, m_CenterY - m_Radius, m_CenterX + m_Radius, m_CenterY + m_Radius);
        // Interval wedges are inset 2 px so they stay inside the black ring.
        m_RectWatchInterval = new RectF(m_RectWatch.left + 2f, m_RectWatch.top + 2f, m_RectWatch.right - 2f,
                m_RectWatch.bottom - 2f);
        // These stroke and text sizes depend on m_Density, so they are set again whenever the size
        // changes, not just in init.
        m_PaintWatchRing.setStrokeWidth(m_Density * 1.0f);
        m_PaintBlack.setTextSize(12f * m_Density);
        m_PaintUV.setStrokeWidth(8.0f * m_Density);
        m_PaintGray2.setStrokeWidth(m_Density * 2.0f);
        m_PaintWhite.setStrokeWidth(m_Density * 2.0f);
        m_PaintWhite.setTextSize(m_Density * 16.0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measured dimensions get the same value, heightMeasureSpec, so width and height
        // always match.
        setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
    }

    /**
     * Loads every bitmap and creates every Paint, then recalculates the geometry. It is called
     * from each constructor and again from setAccount, so any Paint changes made elsewhere are
     * lost when it runs.
     */
    private void init(Context context) {
        Utils.log("init");
        m_Context = context;
        m_Density = m_Context.getResources().getDisplayMetrics().density;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDither = false;
        // The ONE watch gets a fixed centre bitmap here. The PRO watch gets its centre bitmap
        // chosen per draw from the three coloured ones.
        if (m_WatchType == WATCH_TYPE_ONE) {
            m_BitmapLogo = BitmapFactory.decodeResource(getResources(), R.drawable.watch_logo_classic, options);
            m_BitmapCenterCircle = BitmapFactory.decodeResource(getResources(), R.drawable.center_circle_coin_classic, options);
        }
        else if (m_WatchType == WATCH_TYPE_PRO) {
            m_BitmapLogo = BitmapFactory.decodeResource(getResources(), R.drawable.watch_logo_bt, options);
        }
        m_BitmapProtectionBack = BitmapFactory.decodeResource(getResources(), R.drawable.protection_back, options);
        m_BitmapProtectionCap = BitmapFactory.decodeResource(getResources(), R.drawable.protection_cap, options);
        m_BitmapProtectionCapOn = BitmapFactory.decodeResource(getResources(), R.drawable.protection_cap_on, options);
        m_BitmapProtectionShirt = BitmapFactory.decodeResource(getResources(), R.drawable.protection_shirt, options);
        m_BitmapProtectionShirtOn = BitmapFactory.decodeResource(getResources(), R.drawable.protection_shirt_on, options);
        m_BitmapProtectionGlass = BitmapFactory.decodeResource(getResources(), R.drawable.protection_glass, options);
        m_BitmapProtectionGlassOn = BitmapFactory.decodeResource(getResources(), R.drawable.protection_glass_on, options);
        m_BitmapUmbrella = BitmapFactory.decodeResource(getResources(), R.drawable.umbrella, options);
        m_BitmapTimeIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.time_indicator, options);
        m_BitmapCenterCircleGreen = BitmapFactory.decodeResource(getResources(), R.drawable.center_circle_pro_green, options);
        m_BitmapCenterCircleOrange = BitmapFactory.decodeResource(getResources(), R.drawable.center_circle_pro_orange, options);
        m_BitmapCenterCircleRed = BitmapFactory.decodeResource(getResources(), R.drawable.center_circle_pro_red, options);
        m_Paint = new Paint();
        m_Paint.setAntiAlias(true);
        m_Paint.setFilterBitmap(true);
        m_Paint.setDither(true);
        m_PaintTransparent = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintTransparent.setColor(Color.TRANSPARENT);
        m_PaintBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintBlack.setColor(Color.BLACK);
        m_PaintBlack.setTextSize(12f * m_Density);
        m_PaintBlack.setTypeface(Utils.getTypefaceRegular(m_Context));
        m_PaintWatchRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintWatchRing.setColor(Color.BLACK);
        m_PaintWatchRing.setStyle(Style.STROKE);
        m_PaintWatchRing.setStrokeWidth(1.0f * m_Density);
        m_PaintUV = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintUV.setColor(Color.BLACK);
        m_PaintUV.setStyle(Style.STROKE);
        m_PaintUV.setStrokeWidth(8.0f * m_Density);
        m_PaintShadowInterval = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintShadowInterval.setColor(getResources().getColor(R.color.colorWatchShadow));
        m_PaintShadowInterval.setStyle(Style.FILL);
        m_PaintGray2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintGray2.setColor(getResources().getColor(R.color.colorWatchCenterCircleRing));
        m_PaintGray2.setStyle(Style.STROKE);
        m_PaintGray2.setStrokeWidth(2.0f * m_Density);
        m_PaintInterval = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintInterval.setColor(getResources().getColor(R.color.colorWatchInterval));
        m_PaintDoubleGlassLight = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintDoubleGlassLight.setColor(getResources().getColor(R.color.colorWatchIntervalOverlap));
        m_PaintWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
        m_PaintWhite.setColor(Color.WHITE);
        m_PaintWhite.setStrokeWidth(2.0f * m_Density);
        m_PaintWhite.setTextSize(16f * m_Density);
        // 360 / 12 = 30 degrees per hour.
        m_Degrees = 360.0f / m_Interval;
        // Re-runs the size logic with the sizes already known, so m_Density and the rectangles
        // follow the new Paints.
        onSizeChanged((int) m_Width, (int) m_Height, (int) m_Width, (int) m_Height);
    }

    public void redrawAll() {
        m_First = true;
        invalidate();
    }

    /**
     * Repaints the static layer on every call and always returns true. It draws the readings, the
     * 12 tick marks, the UV ticks for the visible 12-hour window, the hour labels and the time
     * indicator.
     */
    private boolean drawWatch() {
        m_First = false;
        if (m_Bitmap == null) {
            m_Bitmap = Bitmap.createBitmap((int) m_Width, (int) m_Height, Bitmap.Config.ARGB_8888);
        }
        // Colour 0 is fully transparent, so the previous frame is wiped and the reused bitmap
        // stays see-through.
        m_Bitmap.eraseColor(0);
        Canvas canvas = new Canvas(m_Bitmap);
        drawReading(canvas);
        m_PaintBlack.setStyle(Style.STROKE);
        m_PaintBlack.setStrokeWidth(1.0f * m_Density);
        Path path = new Path();
        m_PaintBlack.setStyle(Style.FILL);
        // One tick per hour position. Each tick is a filled quad from 6 units inside the rim to
        // the rim, with a half-width of 0.12 × radius / 10.
        for (int i = 0; i < 12; i++) {
            float line1 = 0.12f * m_Radius;
            float line2 = 6.0f * m_Density;
            drawLine(path, line1, i / 12f, m_CenterX, m_CenterY, m_Radius - line2, m_Radius, 10f);
        }
        canvas.drawPath(path, m_PaintBlack);
        float min = 0.0f;
        float max = 0.0f;
        for (IInterval interval : m_Intervals) {
            if (max < interval.getStop()) {
                max = interval.getStop();
            }
        }
        // The visible window is 12 hours ending at the latest stop, with at least 6:00 to 18:00.
        // The extra 1/60 keeps the window's start hour out of the labels, so no two labels share a
        // position 12 hours apart.
        if (max < 18) {
            max = 18f;
            min = 6 + (float) 1 / 60;
        }
        else {
            // Example: a latest stop of 20.5 gives a fraction of 0.5 and a whole hour of 20, so
            // min = 0.5 + 1/60 + 8 ≈ 8.52. The labels drawn are then 9 through 20.
            float hourDouble = max % 1f;
            int hourInt = (int) (max - hourDouble);
            min = (float) hourDouble + (float) 1 / 60;
            min += hourInt - 12;
        }
        if (m_Info != null) {
            if (m_Info.Data.size() > 0) {
                for (int i = 0; i < 24; i++) {
                    ArrayList<UVData> values = getUvDataFromHour(i);
                    for (UVData value : values) {
                        // Only forecast points strictly inside the window are drawn. Points just
                        // at its edges are skipped.
                        if (value.getTotalMinutes() > min * 60 && value.getTotalMinutes() < max * 60) {
                            double uvi;
                            if (m_UVType == GlobalConstants.UV_TYPE_CLEAR_SKY) {
                                uvi = value.UvClearSky;
                            }
                            else {
                                uvi = value.UvCloudCorrected;
                            }
                            m_PaintUV.setColor(Utils.getUVColor(m_Context, uvi));
                            float time = value.getTotalMinutes() / 60f;
                            // At 30 degrees per hour, 7.5 degrees covers one 15-minute slot. The
                            // -90 moves Canvas's 3 o'clock zero to 12 o'clock. A ring segment and
                            // a coloured UV arc are drawn for each slot.
                            canvas.drawArc(m_RectBlackCircle, (time * 30) - 90, 7.5f, false, m_PaintWatchRing);
                            canvas.drawArc(m_RectUVValues, (time * 30) - 90, 7.5f, false, m_PaintUV);
                        }
                    }
                }
                for (int i = 0; i <= 24; i++) {
                    // Labels from the window's start up to and including its end, placed at i / 12
                    // of a turn, so 13 and 1 would share a spot and only one of them can be in
                    // range.
                    if (i > min && i <= max) {
                        float hour = i / m_Interval;
                        drawHour(canvas, m_PaintBlack, i, hour, m_Radius - 16f * m_Density);
                    }
                }
            }
            else {
                for (int i = 0; i <= 24; i++) {
                    if (i > min && i <= max) {
                        float hour = i / m_Interval;
                        drawHour(canvas, m_PaintBlack, i, hour, m_Radius - 16f * m_Density);
                    }
                }
            }
        }
        else {
            for (int i = 0; i <= 24; i++) {
                if (i > min && i <= max) {
                    float hour = i / m_Interval;
                    drawHour(canvas, m_PaintBlack, i, hour, m_Radius - 16f * m_Density);
                }
            }
        }

        drawTimeIndicator(canvas, m_Radius + 10f * m_Density, m_CurrentTime, m_CenterX, m_CenterY);
        // The cast applies to max before the multiply, so 20.5 gives 20 * 60 = 1200 minutes as the
        // limit for the forward search.
        m_WatchLastTime = (int) max * 60;
        return true;
    }

    /**
     * Places the time marker just outside the rim at the current time's angle. It rotates a fresh
     * copy of the marker bitmap by 30 degrees per hour, so 14.5 gives 435 degrees.
     */
    private void drawTimeIndicator(Canvas canvas, float radius, float time, float cx, float cy) {
        double angle = ((time / m_Interval) * TWO_PI) - PI_OVER_TWO;
        float cosX = (float) (Math.cos(angle));
        float sinY = (float) (Math.sin(angle));
        float x1 = m_CenterX + radius * cosX;
        float y1 = m_CenterY + radius * sinY;
        float size = m_Density * 18f;
        float scaleX2 = size / 2f;
        float scaleY2 = size / 2f;
        Matrix m = new Matrix();
        m.preRotate(360f / m_Interval * time);
        Bitmap bmp = Bitmap.createBitmap(m_BitmapTimeIndicator, 0, 0, m_BitmapTimeIndicator.getWidth(),
                m_BitmapTimeIndicator.getHeight(), m, true);
        drawBitmap(canvas, bmp, x1 - scaleX2, y1 - scaleY2, size, size);
    }

    /**
     * Adds one closed quad to path between radius1 and radius2 along the given fraction of a turn.
     * The quad is 2 × radius / divider wide.
     */
    private static void drawLine(Path path, float radius, float percentage, float cx, float cy, float radius1,
            float radius2, float divider) {
        float widthInCm = radius / divider;
        float angle = (float) ((percentage * TWO_PI) - PI_OVER_TWO);
        float cosX = (float) (Math.cos(angle));
        float sinY = (float) (Math.sin(angle));
        float x1 = cx + radius1 * cosX;
        float y1 = cy + radius1 * sinY;
        float x2 = cx + radius2 * cosX;
        float y2 = cy + radius2 * sinY;
        float adjacent = y2 - y1;
        float opposite = x2 - x1;
        float hypotenuse = (float) Math.sqrt(adjacent * adjacent + opposite * opposite);
        float ratio = widthInCm / hypotenuse;
        // (adjacent, -opposite) is perpendicular to the line direction. Scaling it by ratio gives
        // an offset of exactly widthInCm, which is applied on both sides.
        float deltaX = adjacent * ratio;
        float deltaY = -opposite * ratio;
        path.moveTo(x1 - deltaX, y1 - deltaY);
        path.lineTo(x2 - deltaX, y2 - deltaY);
        path.lineTo(x2 + deltaX, y2 + deltaY);
        path.lineTo(x1 + deltaX, y1 + deltaY);
        path.close();
    }

    /**
     * Collects the 15-minute forecast points of m_Info whose local hour equals hour, keeping their
     * order.
     */
    private ArrayList<UVData> getUvDataFromHour(int hour) {
        ArrayList<UVData> dataInTheHour = new ArrayList<UVData>();
        for (UVData value : m_Info.Data15) {
            if (value.getLocalTimeHour() == hour) {
                dataInTheHour.add(value);
            }
        }
        return dataInTheHour;
    }

    /**
     * Per frame, in order: recalculate the doses and shade, paint the static layer, then overlay
     * the intervals, centre circle and protections. The listener's update runs on every draw,
     * because drawWatch always returns true.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        calculate();
        boolean updated = drawWatch();
        canvas.drawBitmap(m_Bitmap, 0, 0, m_PaintBlack);
        // Stale UV data forces the no-sunscreen SPF of 1, which getInfoText then reflects.
        if (m_Info.isUVDataTooOld()) {
            m_CurrentSPFValue = 1;
        }
        drawInterval(canvas);
        drawCenterCircle(canvas);
        drawProtection(canvas);
        if (updated) {
            if (m_Listener != null) {
                m_Listener.update();
            }
        }
    }

    /**
     * Draws the protection strip below the centre: a cap, shirt and sunglasses, each in its "on"
     * form when the freshly calculated list contains it. The logo goes above the centre, 40 × 40
     * if square, otherwise 94 × 40.
     */
    private void drawProtection(Canvas canvas) {
        float min = 90f * m_Density;
        float mins = 50 * m_Density;
        float minsPlus = mins + 2 * m_Density;
        float w = 0;
        float h = 0;
        drawBitmap(canvas, m_BitmapProtectionBack, m_CenterX - min / 2f, m_CenterY + mins, min, 24 * m_Density);
        w = 20 * m_Density;
        h = 20 * m_Density;
        // Dividing by 1.3 sets the spacing. With w = 20 units, the cap starts about 35.4 units
        // left of the centre and the sunglasses start about 15.4 units right of it.
        float gap = 1.3f;
        calculateProtections();
        if (m_Protections.contains(GlobalConstants.PROTECTION_HAT)) {
            drawBitmap(canvas, m_BitmapProtectionCapOn, m_CenterX - (w + (w / gap)), m_CenterY + minsPlus, w, h);
        }
        else {
            drawBitmap(canvas, m_BitmapProtectionCap, m_CenterX - (w + (w / gap)), m_CenterY + minsPlus, w, h);
        }
        if (m_Protections.contains(GlobalConstants.PROTECTION_T_SHIRT)) {
            drawBitmap(canvas, m_BitmapProtectionShirtOn, m_CenterX - w / 2f, m_CenterY + minsPlus, w, h);
        }
        else {
            drawBitmap(canvas, m_BitmapProtectionShirt, m_CenterX - w / 2f, m_CenterY + minsPlus, w, h);
        }
        if (m_Protections.contains(GlobalConstants.PROTECTION_SUNGLASSES)) {
            drawBitmap(canvas, m_BitmapProtectionGlassOn, m_CenterX + w / gap, m_CenterY + minsPlus, w, h);
        }
        else {
            drawBitmap(canvas, m_BitmapProtectionGlass, m_CenterX + w / gap, m_CenterY + minsPlus, w, h);
        }
        if (m_BitmapLogo != null) {
            if (m_BitmapLogo.getWidth() == m_BitmapLogo.getHeight()) {
                drawBitmap(canvas, m_BitmapLogo, m_CenterX - 20f * m_Density, m_CenterY - 95f * m_Density, 40 * m_Density,
                        40f * m_Density);
            }
            else {
                drawBitmap(canvas, m_BitmapLogo, m_CenterX - 47f * m_Density, m_CenterY - 80f * m_Density, 94 * m_Density,
                        40f * m_Density);
            }
        }
    }

    /**
     * Replaces the list on every draw, so what is shown always follows the current intervals, UV
     * type and reflection.
     */
    private void calculateProtections() {
        m_Protections = UVDataManager.calculateProtections(m_User, m_UVType, m_ReflectionFactor, m_Intervals, m_UVData15Minutes);
    }

    /**
     * Scales the whole bitmap into the target box with m_Paint, whose anti-aliasing drawPin turns
     * off.
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap, float x1, float y1, float w, float h) {
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(x1, y1, x1 + w, y1 + h),
                m_Paint);
    }

    public void hideDialog() {
        m_ShowDialog = false;
    }

    /**
     * Draws a white disc with a grey ring, the centre bitmap inside it, and a number: the
     * allowance on ONE, or the dose percentage on PRO.
     */
    private void drawCenterCircle(Canvas canvas) {
        if (m_WatchType != WATCH_TYPE_NONE) {
            float radius = 37 * m_Density;
            canvas.drawCircle(m_CenterX, m_CenterY, (int) (40 * m_Density), m_PaintWhite);
            canvas.drawCircle(m_CenterX, m_CenterY, (int) (40 * m_Density), m_PaintGray2);
            if (m_WatchType == WATCH_TYPE_PRO && (m_User.DeviceType == 0 || m_User.DeviceType == 2)) {
                // Colour bands: up to 65% is green, above 65% up to 90% is orange, and anything
                // higher is red.
                if (m_Percentage <= 65) {
                    m_BitmapCenterCircle = m_BitmapCenterCircleGreen;
                }
                else if (m_Percentage > 65 && m_Percentage <= 90) {
                    m_BitmapCenterCircle = m_BitmapCenterCircleOrange;
                }
                else {
                    m_BitmapCenterCircle = m_BitmapCenterCircleRed;
                }
            }
            RectF rect = new RectF(m_CenterX - radius, m_CenterY - radius, m_CenterX + radius, m_CenterY + radius);
            Rect bitmapRect = new Rect(0, 0, m_BitmapCenterCircle.getWidth(), m_BitmapCenterCircle.getHeight());
            canvas.drawBitmap(m_BitmapCenterCircle, bitmapRect, rect, m_Paint);
            m_RectCenterCircle = rect;
            if (m_WatchType == WATCH_TYPE_ONE) {
                // These typeface and size changes stay on m_PaintWhite after this draw. drawPin
                // only fills circles with it, so they do not affect the pins.
                m_PaintWhite.setTypeface(Utils.getTypefaceNumbers(getContext()));
                m_PaintWhite.setTextSize(28f * m_Density);
                m_Text1 = String.format("%.1f", m_DailyMaxAdjustedReal);
                float w2 = m_PaintWhite.measureText(m_Text1) / 2f;
                canvas.drawText(m_Text1, m_CenterX - w2, m_CenterY + 0f * m_Density +  10 * m_Density, m_PaintWhite);
            }
            else if(m_WatchType == WATCH_TYPE_PRO){
                if(m_Connected && m_DidReceiveDose){
                    // The percentage is truncated, not rounded, so 89.9 shows as "89%".
                    m_Text1 = (int)m_Percentage + "%";
                }
                else{
                    m_Text1 = "-- %";
                }
                m_PaintWhite.setTypeface(Utils.getTypefaceRegular(getContext()));
                m_PaintWhite.setTextSize(26f * m_Density);
                float w2 = m_PaintWhite.measureText(m_Text1) / 2f;
                canvas.drawText(m_Text1, m_CenterX - w2, m_CenterY + 2f * m_Density +  5 * m_Density, m_PaintWhite);
            }
        }
    }

    /**
     * Runs under LockCalculation. It writes each interval's dose, cleared shade times and
     * 15-minute UV copies, then compares the recommended SPF against what the user has to decide
     * whether shade is needed.
     */
    private void calculate() {
        synchronized (DorsalorApplication.LockCalculation) {
            float dailyDose = 0.0f;
            for (IInterval interval : m_Intervals) {
                interval.setDose(UVDataManager.calculateSEDose("NORMAL ", m_UVData15Minutes, interval.getStartTotalMinutes(),
                        interval.getStopTotalMinutes(), m_UVType));
                // The total for the day includes reflection. Two intervals of 3.0 and 1.0 with
                // reflection 0.25 give 5.0.
                dailyDose = dailyDose + (float) ((float) interval.getDose() * (m_ReflectionFactor + 1.0f));
                interval.setShadowStart(0.0f);
                interval.setShadowStop(0.0f);
                float startClockTime = Utils.toClockDecimal(interval.getStartTotalMinutes());
                float stopClockTime = Utils.toClockDecimal(interval.getStopTotalMinutes());
                // The interval's own UV list uses quarter-hour-snapped bounds, while the dose
                // above uses the unsnapped minutes.
                float start = adjust(startClockTime) * 60.0f;
                float stop = adjust(stopClockTime) * 60.0f;
                interval.setUVData(new ArrayList<UVData>());
                for (UVData data : m_UVData15Minutes) {
                    if (data.getTotalMinutes() >= start && data.getTotalMinutes() <= stop) {
                        if (data.UvClearSky > interval.getHighestUVValue()) {
                            interval.setHighestUVValue(data.UvClearSky);
                            interval.setHighestUVTime(data.getTotalMinutes());
                        }
                        interval.getUVData().add(data.copy());
                    }
                }
            }
            float purchasedSpf = 0.0f;
            boolean belowMax = false;
            if (m_Account != null && m_User != null) {
                purchasedSpf = UVDataManager.getRecommendedSPF(getContext(), dailyDose, m_User);
            }
            // A recommended SPF of 1 or less needs no sunscreen. Shade times then stay at the zero
            // just set, and the shade warning flag is left as it was.
            if (purchasedSpf <= 1) {
                return;
            }
            float maxSpfAllowed = SPF.getRealSpfValue(Utils.isRiemann(getContext()), (int) m_CurrentSPFValue) *
                    UVDataManager.getQualityApplyFactor(m_NoSPF);
            // If the recommendation is below what the current sunscreen gives, no shade is
            // computed.
            if (purchasedSpf < maxSpfAllowed) {
                belowMax = true;
                SPF.getRealSpfValue(Utils.isRiemann(getContext()), (int) m_CurrentSPFValue);
            }
            for (IInterval interval : m_Intervals) {
                interval.setShadowStart(0.0f);
                interval.setShadowStop(0.0f);
                interval.setShadowDose(0.0f);
            }
            if (!belowMax) {
                if (m_AccountSPFs != null && m_AccountSPFs.size() > 0) {
                    float spf = SPF.getRealSpfValue(Utils.isRiemann(m_Context), m_AccountSPFs.get(0));
                    float qualityFactor = UVDataManager.getQualityApplyFactor(m_NoSPF);
                    m_DailyMaxAdjusted = m_DailyMax * spf * qualityFactor;
                    // Once measured readings exist, the dose already taken is subtracted, so the
                    // shade search works against what remains today.
                    ArrayList<CoinReadingUVI> readings = getReadings();
                    if (readings.size() > 0) {
                        m_DailyMaxAdjusted = m_DailyMaxAdjusted - (float) m_AccumulatedDose;
                    }
                    if (purchasedSpf > (spf * UVDataManager.getQualityApplyFactor(m_NoSPF))) {
                        calculateShadows(spf);
                    }
                }
            }
        }
    }

    /**
     * Only the ShowDialog flag of the result is kept here. The intervals are passed in, and
     * getInfoText shows the warning text while the flag is set.
     */
    private void calculateShadows(float spf) {
        m_ShowDialog = UVDataManager.calculateShadows(spf, m_Intervals, m_UVData15Minutes, m_UVType,
                m_ReflectionFactor, m_DailyMaxAdjusted, m_DiffuseFactor, m_NoSPF, true, true).ShowDialog;
    }

    /**
     * Appends an interval from the given minute without clearing the existing ones. The
     * three-interval limit in addInterval still applies.
     */
    public void initWatchWithTimeInTheSunWithFrom(int minutes) {
        Utils.log("START TIME " + minutes + " USER " + m_User.UserUuid);
        IntervalData interval = calculateTimeInTheSunWithFrom(minutes);
        addInterval(interval.Start, interval.Stop, 0.0f, 0.0f, m_User.UserUuid);
        Utils.log("START " + interval.getStartTotalMinutes() + " STOP " + interval.getStopTotalMinutes());
    }

    /**
     * Replaces all intervals with one that starts at the current quarter hour and runs as long as
     * the remaining allowance lasts.
     */
    public void initWatchWithTimeInTheSunWithFromNow() {
        clearIntervals();
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        int current = (hours * 60) + minutes;
        IntervalData interval = calculateTimeInTheSunWithFrom(current);
        addInterval(interval.Start, interval.Stop, 0.0f, 0.0f, m_User.UserUuid);
    }

    /**
     * Starts at the quarter hour nearest to time1 and extends the stop 15 minutes at a time until
     * the next step would exceed the allowance or pass m_WatchLastTime. It also rewrites
     * m_DailyMaxAdjusted and may switch on no-SPF mode.
     */
    private IntervalData calculateTimeInTheSunWithFrom(final int time1) {
        int maxMinutes = m_WatchLastTime;
        // adjust snaps to the nearest quarter hour, so a clock time of 10.3 becomes 10.25, which
        // is 615 minutes, and the first try is 615 to 630.
        int start = (int) (adjust(Utils.toClockDecimal(time1)) * 60f);
        int stop = start + 15;
        float spf = 1f;
        if (!m_NoSPF) {
            if (m_AccountSPFs.size() > 0) {
                spf = m_AccountSPFs.get(0);
            }
            else {
                m_NoSPF = true;
            }
        }
        // The allowance here uses the raw first SPF, and the dose already measured is subtracted
        // when readings exist. If that leaves nothing, no step can succeed.
        m_DailyMaxAdjusted = m_DailyMax * spf * UVDataManager.getQualityApplyFactor(m_NoSPF);
        ArrayList<CoinReadingUVI> readings = getReadings();
        if (readings.size() > 0) {
            m_DailyMaxAdjusted = m_DailyMaxAdjusted - (float) m_AccumulatedDose;
        }
        Utils.log("XX DAILY " + m_DailyMaxAdjusted);
        float dose = 0;
        boolean ok = false;
        int goodStart = 0;
        int goodStop = 0;
        // Extend the stop in 15 minute steps while the dose stays within the daily maximum
        while(stop <= maxMinutes) {
            float newDose = UVDataManager.calculateSEDose("DD START NEW DAY", m_UVData15Minutes, start, stop, m_UVType);
            dose = (float) (newDose * (m_ReflectionFactor + 1.0f));
            // A failed step ends the search, so the result is the longest run from start that
            // fits. Later, lower-UV slots are not considered.
            if(dose <= m_DailyMaxAdjusted){
                ok = true;
                goodStart = start;
                goodStop = stop;
                stop = stop + 15;
            }
            else{
                break;
            }
        }
        IntervalData interval = null;
        if(ok){
            interval = new IntervalData(Utils.toClockDecimal(goodStart), Utils.toClockDecimal(goodStop));
        }
        else{
            Utils.log("You can't stay in the sun..... :-(");
            // If even the first 15 minutes exceed the allowance, the result is a zero-length
            // interval at start, with all four arguments set to start.
            interval = new IntervalData(Utils.toClockDecimal(start), Utils.toClockDecimal(start), Utils.toClockDecimal(start),
                    Utils.toClockDecimal(start));
        }
        return interval;
    }

    /**
     * Mirror of the forward search. It keeps stop fixed and moves start back 15 minutes at a time,
     * not earlier than 6:00. On the PRO watch the start is afterwards raised to the current time.
     */
    private IntervalData calculateTimeInTheSunWithFromReverse(final int time1) {

        int stop = (int) (adjust(Utils.toClockDecimal(time1)) * 60f);

        int start = stop - 15;

        float spf = 1f;

        if (!m_NoSPF) {
            if (m_AccountSPFs.size() > 0) {
                spf = m_AccountSPFs.get(0);
            }
            else {
                m_NoSPF = true;
            }
        }

        m_DailyMaxAdjusted = m_DailyMax * spf * UVDataManager.getQualityApplyFactor(m_NoSPF);

        ArrayList<CoinReadingUVI> readings = getReadings();
        if (readings.size() > 0) {
            m_DailyMaxAdjusted = m_DailyMaxAdjusted - (float) m_AccumulatedDose;
        }

        int goodMinute = 0;
        boolean found = false;

        // Move the start back in 15 minute steps, not before 6:00, while the dose stays within the daily maximum
        while (start >= 6 * 60) {
            float newDose = UVDataManager.calculateSEDose("DD START NEW DAY", m_UVData15Minutes, start, stop, m_UVType);
            float dose = (float) (newDose * (m_ReflectionFactor + 1.0f));
            if (dose <= m_DailyMaxAdjusted) {
                found = true;
                goodMinute = start;
                start = start - 15;
            }
            else {
                break;
            }
        }

        IntervalData data = null;

        if(found){
            data = new IntervalData(Utils.toClockDecimal(goodMinute), Utils.toClockDecimal(stop));
        }
        else{
            Utils.log("Reverse You can't stay in the sun..... :-(");
            data = new IntervalData(Utils.toClockDecimal(stop), Utils.toClockDecimal(stop), Utils.toClockDecimal(stop),
                    Utils.toClockDecimal(stop));
        }

        if(m_WatchType == WATCH_TYPE_PRO){
            Calendar calendar = Calendar.getInstance();
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int now = (hours * 60) + minutes;
            // If nothing fitted, goodMinute stays 0, so on PRO the start always becomes the
            // current time.
            if(goodMinute < now){
                data.setStart(Utils.toClockDecimal(now));
            }
        }

        // Recomputes the half-of-day factors, because start and stop may have moved across noon.
        data.adjustFactors();

        return data;
    }

    /**
     * DOWN picks a pin, MOVE turns the finger position into a time and applies the interval rules,
     * and UP snaps to quarter hours and recalculates. It always invalidates and returns true so
     * that the following MOVE and UP events arrive.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Going from the last interval back lets the most recently added interval win when pin
            // boxes overlap. The loop stops at the first hit.
            for (int i = m_Intervals.size() - 1; i >= 0; i--) {

                IInterval interval = m_Intervals.get(i);

                // These boxes are the 40-unit squares drawPin recorded in the last draw. A touch
                // on a pin that was not drawn yet cannot hit.
                interval.setHitStart(interval.getStartRect().contains(x, y));

                if(m_WatchType == WATCH_TYPE_PRO){
                    // The PRO watch's start pin cannot be grabbed.
                    interval.setHitStart(false);
                }

                if (!interval.getHitStart()) {
                    interval.setHitStop(interval.getStopRect().contains(x, y));
                    if (!interval.getHitStop()) {
                        interval.setHitStartShadow(interval.getStartShadowRect().contains(x, y));
                        if (!interval.getHitStartShadow()) {
                            interval.setHitStopShadow(interval.getStopShadowRect().contains(x, y));
                        }
                    }
                }

                if (interval.getHitStart() || interval.getHitStop() || interval.getHitStartShadow() || interval.getHitStopShadow()) {
                    if (m_HitListener != null) {
                        m_HitListener.hit();
                    }
                    break;
                }
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            for (IInterval interval : m_Intervals) {
                // Only grabbed intervals are finalised. Shade pins grabbed on DOWN are not handled
                // here.
                if (interval.getHitStart() || interval.getHitStop()) {

                    if (m_HitListener != null) {
                        m_HitListener.release();
                    }

                    interval.setHitStart(false);
                    interval.setHitStop(false);

                    // All four times snap to the nearest quarter hour before the length rules run.
                    interval.setStart(adjust(interval.getStart()));
                    interval.setStop(adjust(interval.getStop()));

                    interval.setShadowStart(adjust(interval.getShadowStart()));
                    interval.setShadowStop(adjust(interval.getShadowStop()));

                    // Keeps a dropped interval at least 30 minutes long. A zero-length interval
                    // gets a 30-minute stop, and a 15-minute one such as 10.0 to 10.25 moves its
                    // start back to 9.75.
                    if (interval.getStart() == interval.getStop()) {
                        interval.setStop(interval.getStart() + 0.5f);
                    }
                    else if (interval.getStart() + 0.5f > interval.getStop()) {
                        interval.setStart(interval.getStart() - 0.25f);
                    }
                    else if (interval.getStop() - 0.5f < interval.getStart()) {
                        interval.setStop(interval.getStop() + 0.25f);
                    }

                    interval.adjustFactors();

                    // Recomputes the doses and shade at once rather than waiting for the next
                    // draw.
                    calculate();

                    if (m_Listener != null) {
                        m_Listener.update();
                    }
                }
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {

            // Position of the current interval in m_Intervals. It is increased for every interval,
            // grabbed or not, so the neighbour lookups use it.
            int index = 0;

            for (IInterval interval : m_Intervals) {
                if (interval.getHitStart() || interval.getHitStop()) {

                    if (m_HitListener != null) {
                        m_HitListener.hitCenter();
                    }

                    // Calculate the angle that we need to use only the Y axis and the Hypotenuso.
                    double angle = Math.toDegrees(Math.acos((m_HalfHeight - y)
                            / Math.sqrt(Math.pow((double) x - (double) m_HalfWidth, 2.0) + Math.pow((double) m_HalfHeight - (double) y, 2.0))));

                    // acos gives 0 to 180 degrees measured from 12 o'clock. Touches left of the
                    // centre are mirrored to 180 to 360, so a touch straight left gives 90 and
                    // then 270, which is 9 o'clock.
                    if ((((double) x - (double) m_HalfWidth) >= 0)) {
                    }
                    else if (((double) x - (double) m_HalfWidth) < 0) {
                        angle = 360 - angle;
                    }

                    // Converts the angle to a time on the 12-hour face, so 270 degrees is 9.0.
                    float time = (float) (angle / 360) * 12;

                    if (interval.getHitStart()) {

                        // Dragging clockwise past 12 from the 9 to 12 sector moves the start into
                        // the afternoon. For example, a start of 11.5 and a finger at 0.25 give
                        // factor 2, so the time is 12.25.
                        if (interval.getStart() % 12 < 12 && interval.getStart() % 12 >= 9) {
                            if (time >= 0 && time < 3) {
                                if (interval.getFactorStart() == 1f) {
                                    interval.setFactorStart(2f);
                                }
                            }
                        }
                        else if (interval.getStart() % 12 < 3 && interval.getStart() % 12 >= 0) {
                            // Dragging anticlockwise past 12 from the 0 to 3 sector returns the
                            // start to the morning, unless the start is 23 or later.
                            if (time < 12 && time >= 9) {
                                if (interval.getStart() < 23f) {
                                    interval.setFactorStart(1f);
                                }
                            }
                        }

                        if (interval.getFactorStart() == 2f) {
                            time = time + 12f;
                        }

                        if (time > interval.getStart()) {
                            interval.setIncrease(true);
                        }
                        else {
                            interval.setIncrease(false);
                        }

                        // A move of more than 2 hours backwards in one event is ignored, which
                        // stops the pin jumping across the face. Forward moves of any size are
                        // accepted.
                        if (interval.getStart() - time < 2f) {
                            interval.setStart(time);
                        }
                        else {
                            Utils.log("Ignore");
                        }
                    }
                    else if (interval.getHitStop()) {

                        if (interval.getStop() % 12 < 12 && interval.getStop() % 12 >= 9) {
                            if (time >= 0 && time < 3) {
                                interval.setFactorStop(2f);
                            }
                        }
                        else if (interval.getStop() % 12 < 3 && interval.getStop() % 12 >= 0) {
                            if (time < 12 && time >= 9) {
                                // The stop only drops back to the morning half while it is before
                                // 15:00, so it cannot wrap from 12 to 15 back to 0 to 3.
                                if (interval.getStop() < 15f) {
                                    interval.setFactorStop(1f);
                                }
                            }
                        }

                        if (interval.getFactorStop() == 2f) {
                            time = time + 12f;
                        }

                        if (time > interval.getStop()) {
                            interval.setIncrease(true);
                        }
                        else {
                            interval.setIncrease(false);
                        }

                        if (interval.getStop() - time < 2f) {
                            interval.setStop(time);
                        }
                        else {
                            Utils.log("Ignore");
                        }
                    }

                    if (interval.getHitStart()) {
                        // A start dragged past the stop pushes the stop to 30 minutes after it.
                        if (interval.getStart() > interval.getStop()) {
                            interval.setStop(interval.getStart() + 0.5f);
                            interval.adjustFactors();
                        }
                        if (m_Intervals.size() > 1) {
                            if (index > 0) {
                                IInterval previous = m_Intervals.get(index - 1);
                                if (interval.getStart() < previous.getStop()) {
                                    interval.setStart(previous.getStop());
                                }
                            }
                        }
                        if (m_Intervals.size() > 1) {
                            if (index + 1 < m_Intervals.size()) {
                                IInterval next = m_Intervals.get(index + 1);
                                Utils.log("Block " + interval.getStop() + " NEX " + next.getStart());
                                // Running into the next interval pins this one as a 30-minute
                                // interval that ends at the next start, and releases the drag.
                                if (interval.getStop() > next.getStart()) {
                                    interval.setStop(next.getStart());
                                    interval.setStart(interval.getStop() - 0.5f);
                                    interval.setHitStop(false);
                                    interval.setHitStart(false);
                                }
                            }
                        }

                        // With a single interval, moving the start later also moves the stop,
                        // using the forward search, as long as no shade is set.
                        if(m_Intervals.size() == 1){
                            if(interval.getIncrease()){
                                if(interval.getShadowStop() == 0){
                                    IntervalData intervalCalculated = calculateTimeInTheSunWithFrom((int)interval.getStartTotalMinutes());
                                    interval.setStop(intervalCalculated.Stop);
                                }
                            }
                        }
                        // The shade start is kept at or after the interval start.
                        if (interval.getStart() > interval.getShadowStart()) {
                            interval.setShadowStart(interval.getStart());
                            interval.adjustShadowFactors();
                        }
                        interval.adjustFactors();
                    }

                    if (interval.getHitStop()) {
                        if (m_Intervals.size() > 1) {
                            if (index < m_Intervals.size() - 1) {
                                IInterval next = m_Intervals.get(index + 1);
                                if (interval.getStop() > next.getStart()) {
                                    interval.setStop(next.getStart());
                                }
                            }
                        }
                        if (m_Intervals.size() > 1) {
                            if (index > 0) {
                                IInterval previous = m_Intervals.get(index - 1);
                                Utils.log("Block " + interval.getStart() + " PRE " + previous.getStop());
                                if (interval.getStart() < previous.getStop()) {
                                    interval.setStart(previous.getStop());
                                    interval.setStop(interval.getStart() + 0.5f);
                                    interval.setHitStop(false);
                                    interval.setHitStart(false);
                                }
                            }
                        }

                        if (interval.getStop() < interval.getStart()) {
                            interval.setStart(interval.getStop() - 0.5f);
                            // On PRO, an interval pushed before now is moved to start at now, with
                            // 30 minutes of length.
                            if(m_WatchType == WATCH_TYPE_PRO){
                                Calendar calendar = Calendar.getInstance();
                                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                                int minutes = calendar.get(Calendar.MINUTE);
                                int now = (hours * 60) + minutes;
                                if(interval.getStart() < Utils.toClockDecimal(now)){
                                    interval.setStart(Utils.toClockDecimal(now));
                                    interval.setStop(interval.getStart() + 0.5f);
                                }
                            }
                            interval.adjustFactors();
                        }
                        // With a single interval, moving the stop earlier pulls the start back as
                        // far as the remaining allowance allows, using the reverse search.
                        if(m_Intervals.size() == 1){
                            if(!interval.getIncrease()){
                                if(interval.getShadowStop() == 0){
                                    IntervalData intervalCalculated = calculateTimeInTheSunWithFromReverse((int)interval.getStopTotalMinutes());
                                    interval.setStart(intervalCalculated.Start);
                                }
                            }
                        }
                        // The shade stop is kept at or before the interval stop.
                        if (interval.getStop() < interval.getShadowStop()) {
                            interval.setShadowStop(interval.getStop());
                            interval.adjustShadowFactors();
                        }
                        interval.adjustFactors();
                    }
                    // Start boundaries
                    if (interval.getStart() > 23.5f) {
                        interval.setStart(23.5f);
                    }
                    if (interval.getStart() < 6.5f) {
                        interval.setStart(6.5f);
                    }
                    // Stop boundaries
                    if (interval.getStop() > 23.75f) {
                        // Stops past 23:45 snap to midnight (24).
                        interval.setStop(24f);
                    }
                    if (interval.getStop() < 7f) {
                        interval.setStop(7f);
                    }

                    if (interval.getStop() > 18.5f) {
                        m_First = true;
                    }

                    // The face shows 12 hours, so with several intervals the first start must be
                    // within 11.75 hours of the last stop. For example, a last stop of 20 forces
                    // the first start to 8.25 or later.
                    if (m_Intervals.size() > 1) {
                        if (index == 0) {
                            IInterval last = m_Intervals.get(m_Intervals.size() - 1);
                            if ((interval.getStart() + 12) < last.getStop()) {
                                interval.setStart((last.getStop()) - (12f - 0.25f));
                                if (interval.getStop() < interval.getStart()) {
                                    interval.setStop(interval.getStart() + 0.5f);
                                }
                            }
                        }
                        else if (index == m_Intervals.size() - 1) {
                            IInterval first = m_Intervals.get(0);
                            if ((interval.getStop() - 12) > first.getStart()) {
                                interval.setStop((first.getStart()) + (12f - 0.25f));
                                if (interval.getStart() > interval.getStop()) {
                                    interval.setStart(interval.getStop() - 0.5f);
                                }
                            }
                        }
                    }
                    // A single interval is also limited to 11.75 hours. Whichever end is being
                    // dragged is the one that gets clamped.
                    if ((interval.getStart() + 11.75f) < interval.getStop()) {
                        if (interval.getHitStop()) {
                            interval.setStop(interval.getStart() + 11.75f);
                        }
                        else if (interval.getHitStart()) {
                            interval.setStart(interval.getStop() - 11.75f);
                        }
                    }
                    if (m_Listener != null) {
                        m_Listener.update();
                    }
                }

                interval.adjustShadowFactors();

                index++;
            }
        }
        invalidate();
        return true;
    }

    /**
     * Rounds decimal hours to the nearest quarter: 9.1 gives 9.0, 9.3 gives 9.25, and 9.9 gives
     * 10.0. Every fraction falls into one branch, so only NaN reaches the final return.
     */
    private float adjust(float time) {
        float todecimal = time % 1;
        int wholeNumberIntHour = (int) (time - todecimal);
        if (todecimal <= 0.125) {
            return Float.parseFloat(wholeNumberIntHour + ".0");
        }
        else if (todecimal > 0.125 && todecimal <= 0.375) {
            return Float.parseFloat(wholeNumberIntHour + ".25");
        }
        else if (todecimal > 0.375 && todecimal <= 0.625) {
            return Float.parseFloat(wholeNumberIntHour + ".5");
        }
        else if (todecimal > 0.625 && todecimal <= 0.875) {
            return Float.parseFloat(wholeNumberIntHour + ".75");
        }
        else if (todecimal > 0.875) {
            wholeNumberIntHour++;
            return Float.parseFloat(wholeNumberIntHour + ".0");
        }
        return time;
    }

    /**
     * Draws each measured reading as a band 1.3 degrees wide at its time, which is about 2.6
     * minutes at 30 degrees per hour. The band grows inward from the rim with the UVI.
     */
    private void drawReading(Canvas canvas) {

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.5f * m_Density);

        int size = (int) (42 * m_Density);

        // A UVI of 11 fills everything from the rim to 42 units from the centre. Each UVI unit is
        // one eleventh of that, so 5.5 fills half of it.
        float strokeMax = m_Radius - size;
        float step = strokeMax / 11f;

        RectF rect = new RectF();

        for (CoinReadingUVI reading : getReadings()) {
            Calendar readingTime = Calendar.getInstance();
            // Reading times are converted with the device's default calendar and time zone.
            readingTime.setTimeInMillis(reading.RealTime);

            int hour = readingTime.get(Calendar.HOUR_OF_DAY);
            int minutes = readingTime.get(Calendar.MINUTE);
            int totalMinutes = (hour * 60) + minutes;

            float hourOfTheDay = Utils.toClockDecimal(totalMinutes);
            if (reading.Uvi == 0.9) {
                paint.setColor(Color.CYAN);
            }
            else {
                paint.setColor(Utils.getUVColor(m_Context, reading.Uvi));
            }

            float uviStroke = 0f;
            if (reading.Uvi <= 11) {
                uviStroke = (float) reading.Uvi * step;

            }
            else {
                // Values above 11 are capped at the full depth.
                uviStroke = strokeMax;
            }
            paint.setStrokeWidth(uviStroke);
            // Insetting the oval by half the stroke keeps the outer edge of each band on the rim,
            // so wider bands reach further in.
            rect.set(m_RectWatch.left + uviStroke / 2f,
                    m_RectWatch.top + uviStroke / 2f,
                    m_RectWatch.right - uviStroke / 2f,
                    m_RectWatch.bottom - uviStroke / 2f);

            float endTime = 1.3f;

            canvas.drawArc(rect, (hourOfTheDay * 30) - 90, endTime, false, paint);
        }
    }

    /**
     * Draws each interval as a pie wedge from start to stop, plus its shade wedge with an umbrella
     * pin, then the start and stop pins. The pin hit boxes that onTouchEvent uses are recorded
     * here.
     */
    private void drawInterval(Canvas canvas) {

        for (IInterval interval : m_Intervals) {

            // Pro watch: the start can't be before the current time.

            if(m_WatchType == WATCH_TYPE_PRO){
                Calendar calendar = Calendar.getInstance();
                int hours = calendar.get(Calendar.HOUR_OF_DAY);
                int minutes = calendar.get(Calendar.MINUTE);
                int now = (hours * 60) + minutes;
                // This changes the interval itself on every draw, not just how it looks.
                if(interval.getStart() < Utils.toClockDecimal(now)){
                    interval.setStart(Utils.toClockDecimal(now));
                }
                interval.adjustFactors();
            }

            // At 30 degrees per hour, 14.0 to 16.0 gives a start angle of 420 degrees and a sweep
            // of 60 degrees.
            float startAngle = interval.getStart() * m_Degrees;
            float endMinutes = interval.getStop() * m_Degrees;
            float stopAngle = endMinutes - startAngle;

            canvas.drawArc(m_RectWatchInterval, startAngle - 90, stopAngle, true, m_PaintInterval);

            // A sweep over 360 degrees (more than 12 hours) wraps, so the overlapping part is
            // drawn again in the overlap colour.
            if (stopAngle > 360) {
                canvas.drawArc(m_RectWatchInterval, startAngle - 90, stopAngle - 360, true, m_PaintDoubleGlassLight);
            }

            // Shade is drawn only when both shade times are above 0. Zero is the cleared value
            // calculate writes.
            if(interval.getShadowStart() > 0 && interval.getShadowStop() > 0){
                float startShadowAngle = interval.getShadowStart() * m_Degrees;
                float endShadowAngle = interval.getShadowStop() * m_Degrees;
                float stopShadowAngle = endShadowAngle - startShadowAngle;
                canvas.drawArc(m_RectWatchInterval, startShadowAngle - 90, stopShadowAngle, true, m_PaintShadowInterval);
                drawPin(canvas, null, (interval.getShadowStart() + ((interval.getShadowStop() -interval.getShadowStart())/2f)) / m_Interval,
                        m_RadiusPin, 3, m_PindHead, interval);
            }

            drawPin(canvas, m_PaintBlack, (interval.getStart()) / m_Interval, m_RadiusPin, 1, m_PindHead, interval);
            drawPin(canvas, m_PaintBlack, (interval.getStop()) / m_Interval, m_RadiusPin, 2, m_PindHead, interval);

        }
    }


    /**
     * type 1 is the start pin, 2 the stop pin and 3 the shade marker. Start and stop get a line
     * from the centre and record their hit box. The shade marker has no line, gets an umbrella and
     * records no box.
     */
    private void drawPin(Canvas canvas, Paint paint, float percentage, float radius, int type, float circleRadius, IInterval interval) {

        double angle = (percentage * TWO_PI) - PI_OVER_TWO;
        float cosX = (float) (Math.cos(angle));
        float sinY = (float) (Math.sin(angle));
        float x = m_CenterX + radius * cosX;
        float y = m_CenterY + radius * sinY;
        if(type != 3){
            canvas.drawLine(m_CenterX, m_CenterY, x, y, paint);
        }
        float size = circleRadius;
        // A grabbed pin is drawn 1.5 times larger. The PRO start pin is then made 28% smaller, so
        // even when enlarged it stays smaller than the stop pin.
        if(type == 1 && interval.getHitStart()){
            size = circleRadius * 1.5f;
        }
        else if(type == 2 && interval.getHitStop()){
            size = circleRadius * 1.5f;
        }
        if(type == 1){
            if(m_WatchType == WATCH_TYPE_PRO){
                size = (float) ((float) size - (size * 0.28));
            }
        }
        // Fills the head white and then outlines it in black. m_PaintBlack is set back to FILL
        // afterwards, because the tick path and hour labels depend on it.
        canvas.drawCircle(x, y, size, m_PaintWhite);
        m_PaintBlack.setStrokeWidth(1 * m_Density);
        m_PaintBlack.setStyle(Style.STROKE);
        canvas.drawCircle(x, y, size, m_PaintBlack);
        m_PaintBlack.setStyle(Style.FILL);
        if(type == 3){
            float w = 14 * m_Density;
            float h = 14 * m_Density;
            drawBitmap(canvas, m_BitmapUmbrella, x - w/2f, y - h/2f, w, h);
        }
        // These settings stay on m_Paint, which every later drawBitmap call uses.
        m_Paint.setAntiAlias(false);
        m_Paint.setFilterBitmap(false);

        // The touch box is 40 units square around the pin head, larger than the head itself.
        float p = 20 * m_Density;

        if(type == 1){
            interval.getStartRect().set(x - p, y - p, x + p, y + p);
        }
        else if(type == 2){
            interval.getStopRect().set(x - p, y - p, x + p, y + p);
        }
    }

    /**
     * Draws the label centred horizontally at the point; adding half the text size to y roughly
     * centres it vertically. Hour 0 is labelled 12.
     */
    private void drawHour(Canvas canvas, Paint paint, int item, float percentage, float radius) {
        double angle = (percentage * TWO_PI) - PI_OVER_TWO;
        float cosX = (float) (Math.cos(angle));
        float sinY = (float) (Math.sin(angle));
        float x = m_CenterX + radius * cosX;
        float y = m_CenterY + radius * sinY;
        String text = "";
        if (item == 0) {
            text = "" + 12;
        }
        else {
            text = item + "";
        }
        float width = paint.measureText(text);
        canvas.drawText(text, x - width / 2, y + paint.getTextSize() / 2, paint);
    }

    /**
     * Divides by dpi / 160, so 560 px at 320 dpi is 280 dp.
     */
    private float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

}
