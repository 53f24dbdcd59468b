/*
 * Draws an interactive 12-hour dial where the user places up to three sun-exposure intervals,
 * colours the rim by UV level and shows in the centre whether, and which, SPF is needed. Each
 * onDraw first runs startNewDay, which builds an interval from a start time, or calculate, which
 * totals the dose over the current intervals and picks an SPF, possibly asking UVDataManager for
 * shade periods. It then paints a cached background with drawWatch and overlays the logo, interval
 * wedges and pins, the centre text and protection icons. Touches drag the start and stop pins,
 * snap them to quarter hours on release and recalculate. The intervals, the two centre texts and
 * the daily-max values are shared by all of these steps.
 */
package com.dallero.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.coin.Interval;
import com.dallero.data.entity.uv.SPF;
import com.dallero.data.entity.uv.ShadowResult;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Times are decimal hours throughout (13.25 means 13:15). Dividing by m_Interval (12) gives a
 * fraction of a turn, so one hour is 30 degrees and hours above 12 go round the dial a second
 * time.
 */
public class PlanYourDayWatch extends View {
	public static final float TWO_PI = (float) Math.PI * 2.0f;
	/**
	 * Subtracting this from an angle moves zero from the 3 o'clock direction used by Math.cos/sin
	 * and Canvas arcs to 12 o'clock.
	 */
	public static final float PI_OVER_TWO = (float) Math.PI / 2.0f;
	
	/**
	 * View size in pixels, set in onSizeChanged; the half values are the dial centre used by the
	 * touch angle maths.
	 */
	private double m_Width = 0.0;
	private double m_Height = 0.0;
	private double m_HalfWidth = 0.0;
	private double m_HalfHeight = 0.0;
	/**
	 * Starts as a fresh object rather than null, because onDraw calls m_Info.isUVDataTooOld()
	 * without a null check.
	 */
	private UVDataInfo m_Info = new UVDataInfo();
	/**
	 * When true, calculate replaces the account SPF list with a single SPF 1 and shows the no-SPF
	 * texts, and startNewDay always raises the no-SPF warning.
	 */
	private boolean m_NoSPF = false;
	/**
	 * Set by the setters, redrawAll, startNewDay and the move handler, and cleared at the start of
	 * drawWatch.
	 */
	private boolean m_First = true;

	/**
	 * Hours per full turn of the dial; hour / m_Interval is the fraction of a turn used by the
	 * angle helpers.
	 */
	private float m_Interval = 12f;		
	
	/**
	 * m_DailyMax comes from UVDataManager.getSEDDailyMax for the user. m_DailyMaxAdjusted is that
	 * limit scaled by the chosen SPF and the quality apply factor, rewritten by calculate,
	 * calculateShadows and startNewDay.
	 */
	private float m_DailyMax, m_DailyMaxAdjusted;
	
	private float m_CenterX = 0;
	private float m_CenterY = 0;
	/**
	 * Dial radius in pixels; m_RadiusPin puts pin heads 5 units past the rim and m_PindHead is the
	 * pin head radius.
	 */
	private float m_Radius = 0;
	private float m_RadiusPin = 0;
	private float m_PindHead = 0;
	/**
	 * Degrees per hour, 360 / 12 = 30, set in init and used by drawInterval.
	 */
	private float m_Degrees = 0;
	private float m_SensitivityFactor;
	/**
	 * Current time as decimal hours from setTime, e.g. 14:45 becomes 14.75; only drawTimeIndicator
	 * reads it.
	 */
	private float m_CurrentTime;

	private Context m_Context;

	/**
	 * Scale unit for all sizes. init sets it to the display density, and onSizeChanged replaces it
	 * with a value derived from the view width.
	 */
	private float m_Density;
	/**
	 * Start time handed to startNewDay; null means use the current time.
	 */
	private String m_StartNewDayDateTime = null;
	private String m_LogoPath = "";

	/**
	 * The user's intervals in dial order, at most three; the move handler relies on the order when
	 * it checks the neighbours at i2 - 1 and i2 + 1.
	 */
	private ArrayList<IInterval> m_Intervals = new ArrayList<IInterval>();
	/**
	 * Account SPF numbers. calculate takes the first entry that is strong enough and falls back to
	 * the last one, so their order matters.
	 */
	private ArrayList <Integer> m_AccountSPFs = new ArrayList<Integer>();
	/**
	 * 15-minute UV samples used for every dose, shade and protection calculation.
	 */
	private ArrayList<UVData> m_UVData15Minutes = new ArrayList<UVData>();

	private Bitmap m_BitmapCenterCircle, m_BitmapLogo;
	private Bitmap m_BitmapProtectionCap, m_BitmapProtectionCapOn;
	private Bitmap m_BitmapProtectionShirt, m_BitmapProtectionShirtOn;
	private Bitmap m_BitmapProtectionGlass, m_BitmapProtectionGlassOn;
	private Bitmap m_BitmapProtectionBack;
	private Bitmap m_BitmapTimeIndicator;
	private Bitmap m_BitmapUmbrella;	

	private Paint m_PaintBlack, m_PaintWhite, m_PaintGray2;
	private Paint m_PaintDoubleGlassLight;
	private Paint m_Paint, m_PaintWatchRing;
	private Paint m_PaintTransparent;
	private Paint m_PaintShadowInterval;
	private Paint m_PaintInterval;
	private Paint m_PaintUV;	
	
	private RectF m_RectWatch;	
	private RectF m_RectBlackCircle;	
	private RectF m_RectWatchInterval;
	private RectF m_RectCenterCircle;
	private RectF m_RectUVValues;	

	private UserData m_User;
	private AccountData m_Account;
	private OnCircleHitListener m_HitListener;
	private OnCircleUpdateListener m_Listener;
	private OnBadCalculationListener m_BadCalculationListener;

	//Doses
	private float m_ReflectionFactor = 0; //AlbedoClo
	/**
	 * Only passed on to UVDataManager.calculateShadows.
	 */
	private float m_DiffuseFactor = 0;
	/**
	 * Compared with GlobalConstants.UV_TYPE_CLEAR_SKY to pick clear-sky or cloud-corrected UV
	 * values; it is also passed to the dose calculations.
	 */
	private int m_UVType;

	/**
	 * While true, onTouchEvent consumes every touch without acting on it; hideDialog clears it.
	 */
	private boolean m_ShowDialog = false;
	/**
	 * While true, onDraw runs startNewDay instead of calculate. It is cleared when the user grabs
	 * a pin.
	 */
	private boolean m_StartNewDay = false;
	/**
	 * Position in m_StartNewDaySPFs. resetCurrentSPF sets it to -1 so that the first getNextSPF
	 * returns index 0.
	 */
	private int m_CurrentSPFIndex = 0;
	private ArrayList <Float> m_StartNewDaySPFs = new ArrayList<Float> ();
	/**
	 * Set when ACTION_DOWN lands in the centre circle. It enlarges the circle by 5 units and is
	 * cleared on ACTION_UP once hitCenter fires.
	 */
	private boolean m_HitCenterCircle = false;

	/**
	 * m_Text1 is the small upper line and m_Text2 the large lower line of the centre circle;
	 * getInfoText compares them with string resources to choose its message.
	 */
	private String m_Text1 = "";
	private String m_Text2 = "";
	/**
	 * Off-screen cache for the background, created at the view size on the first drawWatch and
	 * reused after that.
	 */
	private Bitmap m_Bitmap; 
	/**
	 * Inserted into font color tags by getInfoText; init prefixes the colour resource string with
	 * "#".
	 */
	private String m_HeaderColor = "#000000";
	
	/**
	 * Codes passed to OnBadCalculationListener.badCalculation to say which warning to show.
	 */
	public static int DIALOG_TYPE_MOVE = 0;
	public static int DIALOG_TYPE_CALCULATE_BAD = 1;
	public static int DIALOG_TYPE_SPF_WARNING = 2;
	public static int DIALOG_TYPE_NO_SPF_WARNING = 3;

	/**
	 * Protection ids from UVDataManager, replaced on every draw by calculateProtections and tested
	 * with contains in drawProtection.
	 */
	private ArrayList<Integer> m_Protections = new ArrayList<Integer>();
	public PlanYourDayWatch(Context context) {
		super(context);
		init(context);
	}
	
	public PlanYourDayWatch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public PlanYourDayWatch(Context context, AttributeSet attrs, int defSyle) {
		super(context, attrs, defSyle);
		init(context);
	}

	/**
	 * Replaces the logo decoded in init. drawLogo chooses a square or a wide layout from the new
	 * bitmap's width and height.
	 */
	public void setLogo(String logoPath) {
		m_LogoPath = logoPath;
		m_BitmapLogo = BitmapFactory.decodeFile(m_LogoPath);	}
	
	/**
	 * Converts the clock time to decimal hours, e.g. 9:30 gives (9*60+30)/60 = 9.5. No invalidate
	 * is issued, so the indicator moves on the next draw.
	 */
	public void setTime(Calendar c) {
		final int hour = c.get(Calendar.HOUR_OF_DAY);
		final int min = c.get(Calendar.MINUTE);
		m_CurrentTime = (hour*60+min) / 60f;			
	}
		
	public String getText2() {
		return m_Text2;
	}

	/**
	 * Builds an HTML message by filling placeholders in string resources: ZZ with the coloured SPF
	 * heading, XX/YY with interval start and stop, AA/BB with shade start and stop, numbered
	 * variants for two intervals, and CC with a count. The template depends on whether the centre
	 * reads "no SPF" or "use SPF", how many intervals there are and which ones have shade minutes.
	 * An empty string comes back when there are no intervals or the texts match neither case.
	 */
	public String getInfoText() {
		String result = "";
		final String spf = getContext().getString(R.string.watch_text_spf);
		int noSPFShadows = 0;
		if (m_Text1.equals(getContext().getString(R.string.watch_text_no)) && m_Text2.equals(getContext().getString(R.string.watch_text_spf))) { //"No SPF needed"
			if (m_Intervals.size() > 0) {
				if (m_Intervals.size() == 1) {
					// Zero shade minutes means calculate found no shade period for this interval.
					if (m_Intervals.get(0).getShadowMinutes() == 0) {
						result = getContext().getString(R.string.watch_text_no_spf).
								replace("ZZ", "<font color='" + m_HeaderColor +"'><b>" + spf + " " + m_Text2 + "</b></font>").
								replace("XX", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartTotalMinutes())+"</b>").
								replace("YY", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopTotalMinutes())+"</b>");	
					} else { //Shadow
						result = getContext().getString(R.string.watch_text_no_spf_shade_1).
								replace("AA", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartShadowTotalMinutes())+"</b>").
								replace("BB", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopShadowTotalMinutes())+"</b>").
								replace("XX", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartTotalMinutes())+"</b>").
								replace("YY", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopTotalMinutes())+"</b>");	
					}

				} else if (m_Intervals.size() == 2) {
					// Neither interval needs shade, so only the two exposure ranges are filled in.
					if (m_Intervals.get(0).getShadowMinutes() == 0 && m_Intervals.get(1).getShadowMinutes() == 0) { //"NO SPF for both"
						result = getContext().getString(R.string.watch_text_no_spf_2_intervals).
								replace("XX1", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartTotalMinutes())+"</b>").
								replace("YY1", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopTotalMinutes())+"</b>").
								replace("XX2", "<b>"+Utils.toClockTime(m_Intervals.get(1).getStartTotalMinutes())+"</b>").
								replace("YY2", "<b>"+Utils.toClockTime(m_Intervals.get(1).getStopTotalMinutes())+"</b>");
					} else {
						// The template holds one pair of shade placeholders, for the first
						// interval; the second interval's shade times are appended as text after
						// it.
						result = getContext().getString(R.string.watch_text_no_spf_more_shade_1);
						if (m_Intervals.get(0).getShadowMinutes() > 0) {
							result = result.replace("AA1", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartShadowTotalMinutes())+"</b>").
									replace("BB1", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopShadowTotalMinutes())+"</b>");	
						}
						if (m_Intervals.get(1).getShadowMinutes() > 0) {
							// The joining word goes in only when both intervals have shade, so a
							// second-only shade reads as a single range.
							if (m_Intervals.get(0).getShadowMinutes() > 0) {
								result += " "+getContext().getString(R.string.watch_text_no_spf_more_shade_2)+" ";								
							}
							result += "<b>"+Utils.toClockTime(m_Intervals.get(1).getStartShadowTotalMinutes())+"</b> "+getContext().getString(R.string.watch_text_no_spf_more_shade_3)+" <b>"+Utils.toClockTime(m_Intervals.get(1).getStopShadowTotalMinutes())+"</b>";							
						}
					}
				} else if (m_Intervals.size() == 3) {
					// Counts the shaded intervals. One selects a single-interval template and two
					// or three go into CC, e.g. two shaded intervals put "2" in the text.
					for (IInterval i : m_Intervals) {
						if (i.getShadowMinutes() > 0) {
							noSPFShadows++;
						}
					}
					if (noSPFShadows > 0) {
						if (noSPFShadows == 1) {
							result = getContext().getString(R.string.watch_text_no_spf_1_interval);
						} else {
							result = getContext().getString(R.string.watch_text_no_spf_3_intervals).replace("CC", ""+noSPFShadows);
						}
					} else {
						result = getContext().getString(R.string.watch_text_no_spf_3_intervals_no_spf);
					}
				}
			}
		} else if (m_Text1.equals(getContext().getString(R.string.watch_text_use_spf))) { //"Use SPF <x>"
			if (m_Intervals.size() > 0) {
				if (m_Intervals.size() == 1) {
					if (m_Intervals.get(0).getShadowMinutes() == 0) {					
						result = getContext().getString(R.string.watch_text_use_spf_in).								
								replace("ZZ", "<font color='" + m_HeaderColor +"'><b>" + spf + " " + m_Text2 + "</b></font>").
								replace("XX", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartTotalMinutes())+"</b>").
								replace("YY", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopTotalMinutes())+"</b>");
					} else { //Shadow
						result = getContext().getString(R.string.watch_text_use_spf_shade).								
								replace("ZZ", "<font color='" + m_HeaderColor +"'><b>" + spf + " " + m_Text2 + "</b></font>").
								replace("AA", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartShadowTotalMinutes())+"</b>").
								replace("BB", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopShadowTotalMinutes())+"</b>").
								replace("XX", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartTotalMinutes())+"</b>").
								replace("YY", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopTotalMinutes())+"</b>");								
					}
				} else if (m_Intervals.size() == 2) {
					if (m_Intervals.get(0).getShadowMinutes() == 0 && m_Intervals.get(1).getShadowMinutes() == 0) { //Use SPF...
						result = getContext().getString(R.string.watch_text_use_spf_2_intervals).
								replace("ZZ", "<font color='" + m_HeaderColor +"'><b>" + spf + " " + m_Text2 + "</b></font>").
								replace("XX1", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartTotalMinutes())+"</b>").
								replace("YY1", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopTotalMinutes())+"</b>").
								replace("XX2", "<b>"+Utils.toClockTime(m_Intervals.get(1).getStartTotalMinutes())+"</b>").
								replace("YY2", "<b>"+Utils.toClockTime(m_Intervals.get(1).getStopTotalMinutes())+"</b>");
					} else if (m_Intervals.get(0).getShadowMinutes() > 0 && m_Intervals.get(1).getShadowMinutes() == 0) {
						result = getContext().getString(R.string.watch_text_use_spf_more_shade_1).
								replace("ZZ", "<font color='" + m_HeaderColor +"'><b>" + spf + " " + m_Text2 + "</b></font>");
						if (m_Intervals.get(0).getShadowMinutes() > 0) {
							result = result.replace("AA1", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartShadowTotalMinutes())+"</b>").
									replace("BB1", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopShadowTotalMinutes())+"</b>");	
						}
						result += " "+getContext().getString(R.string.watch_text_use_spf_more_shade_4);						
					} else if (m_Intervals.get(0).getShadowMinutes() == 0 && m_Intervals.get(1).getShadowMinutes() > 0) {
						result = getContext().getString(R.string.watch_text_use_spf_more_shade_1).
								replace("ZZ", "<font color='" + m_HeaderColor +"'><b>" + spf + " " + m_Text2 + "</b></font>");
						if (m_Intervals.get(1).getShadowMinutes() > 0) {
							result = result.replace("AA1", "<b>"+Utils.toClockTime(m_Intervals.get(1).getStartShadowTotalMinutes())+"</b>").
									replace("BB1", "<b>"+Utils.toClockTime(m_Intervals.get(1).getStopShadowTotalMinutes())+"</b>");	
						}						
						result += " "+getContext().getString(R.string.watch_text_use_spf_more_shade_4);						
					} else {
						result = getContext().getString(R.string.watch_text_use_spf_more_shade_1).
								replace("ZZ", "<font color='" + m_HeaderColor +"'><b>" + spf + " " + m_Text2 + "</b></font>");
						if (m_Intervals.get(0).getShadowMinutes() > 0) {
							result = result.replace("AA1", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStartShadowTotalMinutes())+"</b>").
									replace("BB1", "<b>"+Utils.toClockTime(m_Intervals.get(0).getStopShadowTotalMinutes())+"</b>");	
						}
						if (m_Intervals.get(1).getShadowMinutes() > 0) {
							if (m_Intervals.get(0).getShadowMinutes() > 0) {
								result += " "+getContext().getString(R.string.watch_text_use_spf_more_shade_2)+" ";								
							}
							result += "<b>"+Utils.toClockTime(m_Intervals.get(1).getStartShadowTotalMinutes())+"</b> "+getContext().getString(R.string.watch_text_use_spf_more_shade_3)+" <b>"+Utils.toClockTime(m_Intervals.get(1).getStopShadowTotalMinutes())+"</b>";							
						}
						result += " "+getContext().getString(R.string.watch_text_use_spf_more_shade_4);
					}
				} else if (m_Intervals.size() == 3) {
					// Same counting as the no-SPF case, but every template here also receives the
					// coloured SPF heading.
					for (IInterval i : m_Intervals) {
						if (i.getShadowMinutes() > 0) {
							noSPFShadows++;
						}
					}
					if (noSPFShadows > 0) {
						if (noSPFShadows == 1) {
							result = getContext().getString(R.string.watch_text_use_spf_1_interval).
									replace("ZZ", "<font color='" + m_HeaderColor +"'><b>" + spf + " " + m_Text2 + "</b></font>");
						} else {
							result = getContext().getString(R.string.watch_text_use_spf_3_intervals).
									replace("ZZ", "<font color='" + m_HeaderColor +"'><b>" + spf + " " + m_Text2 + "</b></font>").
									replace("CC", ""+noSPFShadows);
						}
					} else {
						result = getContext().getString(R.string.watch_text_use_spf_3_intervals_no_spf).
								replace("ZZ", "<font color='" + m_HeaderColor +"'><b>" + spf + " " + m_Text2 + "</b></font>");
					}
				}				
			}
		}
		return result;
	}
	public void setNoSPF(boolean NoSPF) {
		m_NoSPF = NoSPF;
	}
	
	/**
	 * Loads the account's SPF products and the user's daily dose limit; both account and user are
	 * dereferenced, so neither may be null.
	 */
	public void setAccount(final AccountData account, final UserData user) {		
		m_Account = account;
		m_User = user;
		m_AccountSPFs = UVDataManager.getSPFProducts(getContext(), m_Account.SPF);
		m_DailyMax = UVDataManager.getSEDDailyMax(getContext(), m_User);
    }
	
	public float getSensitivityFactor() {
		return m_SensitivityFactor;
	}
	
	public ArrayList<Integer> getSPFS() {
		return m_AccountSPFs;
	}
	
	/**
	 * info.Data (hourly) colours the rim in the default mode, and info.Data15 colours it when
	 * Utils.isSunSense is true; intervals feeds all dose maths. No invalidate is issued.
	 */
	public void setUVData(final UVDataInfo info, final ArrayList<UVData> intervals) {
		m_First = true;
		m_Info = info;
		m_UVData15Minutes = intervals;
	}
	
	public void setUVType(final int uvType) {
		m_First = true;
		m_UVType = uvType;
	}

	public void setReflectionFactor(final float factor) {
		m_ReflectionFactor = factor;
	}
	
	public void setDiffuseFactor(final float factor) {
		m_DiffuseFactor = factor;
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
	
	
	
	/**
	 * Unlike removeInterval this may leave the list empty, which gives getInfoText an empty result
	 * and calculate a zero dose.
	 */
	public void clearIntervals() {
		m_Intervals.clear();		
	}

	/**
	 * Appends a 30-minute interval starting half an hour after the last stop, e.g. a last stop of
	 * 10.5 gives 11.0 to 11.5. The first interval defaults to 8 to 9. Nothing is added once three
	 * exist or when the new stop would pass 24.
	 */
	public void addInterval() {
		if (m_Intervals.size() < 3) {
			if (m_Intervals.size() > 0) {
				float start = m_Intervals.get(m_Intervals.size()-1).getStop()+0.5f;
				float stop = start+0.5f;
				if (stop <= 24f) {
					addInterval(start, stop, 0, 0);
				}				
			} else {
				addInterval(8, 9, 0, 0);
			}
		}
	}

	/**
	 * Returns the live list itself, so changes made by the caller change what the watch draws and
	 * calculates.
	 */
	public ArrayList<IInterval> getIntervals() {
		if (m_Intervals != null)
			return m_Intervals;
		else
			return new ArrayList<IInterval>();
	}

	/**
	 * Creates an Interval from decimal hours and lets it derive its factor fields before adding
	 * it. Calls beyond the third are ignored.
	 */
	public void addInterval(float start, float stop, float shadowStart, float shadowStop) {
		if (m_Intervals.size() < 3) {			
			final Interval t = new Interval();
			t.Start = start;
			t.Stop = stop;
			t.ShadowStart = shadowStart;
			t.ShadowStop = shadowStop;
			t.adjustFactors();
			t.adjustShadowFactors();
			m_Intervals.add(t);			
		}
	}

	/**
	 * Drops the last interval but always keeps at least one.
	 */
	public void removeInterval() {
		if (m_Intervals.size() > 1) {
			m_Intervals.remove(m_Intervals.size()-1);
		}
	}

	//---------------------------------------------------------------
	// Lifecycle Methods
	//---------------------------------------------------------------
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_Width = w;
		m_Height = h;
		m_Density = convertPixelsToDp(w, m_Context) * m_Context.getResources().getDisplayMetrics().density / 280;		
		m_HalfWidth = m_Width / 2;
		m_HalfHeight = m_Height / 2;
		m_CenterX = (float)(m_Width/2);
		m_CenterY = (float)(m_Height/2);
		//Screen width modulated
		m_Radius = (float)(m_Width/2) - 20f * m_Density;


		m_RadiusPin = m_Radius + 5f * m_Density;
		m_PindHead = 10f * m_Density;

		float offset = 6f * m_Density;
		// The UV rim is stroked 6 units outside the dial; with its 8-unit stroke it covers from 2
		// to 10 units beyond the ring.
		m_RectUVValues = new RectF(m_CenterX-(m_Radius+offset),m_CenterY-(m_Radius+offset),m_CenterX+(m_Radius+offset),m_CenterY+(m_Radius+offset));
		m_RectBlackCircle = new RectF(m_CenterX-m_Radius,m_CenterY-m_Radius,m_CenterX+m_Radius,m_CenterY+m_Radius);
		m_RectWatch = new RectF(m_CenterX-m_Radius,m_CenterY-m_Radius,m_CenterX+m_Radius,m_CenterY+m_Radius);
		// Inset by 2 pixels so the interval wedges stay inside the ring stroke.
		m_RectWatchInterval = new RectF(m_RectWatch.left + 2, m_RectWatch.top + 2, m_RectWatch.right - 2, m_RectWatch.bottom - 2);

		// These paints were sized in init with the display density and have to be resized with the
		// width-based value.
		m_PaintWatchRing.setStrokeWidth(1*m_Density);

		m_PaintBlack.setTextSize(12f * m_Density);
		m_PaintUV.setStrokeWidth(8f*m_Density);
		m_PaintGray2.setStrokeWidth(2f*m_Density);
	
		m_PaintWhite.setStrokeWidth(2f * m_Density);
		m_PaintWhite.setTextSize(16f * m_Density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Shared set-up for all constructors: decodes every bitmap as ARGB_8888 and creates the
	 * paints. Sizes set here use the display density until onSizeChanged rescales them.
	 */
	private void init(Context context) {
		m_Context = context;
		m_Density = m_Context.getResources().getDisplayMetrics().density;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inDither = false;

		m_HeaderColor = "#"+getResources().getString(R.string.colorDorsalor);
		
		m_BitmapCenterCircle = BitmapFactory.decodeResource(getResources(), R.drawable.center_circle, opt);
		m_BitmapLogo = BitmapFactory.decodeResource(getResources(), R.drawable.watch_logo, opt);
		m_BitmapProtectionBack = BitmapFactory.decodeResource(getResources(), R.drawable.protection_back, opt);
		m_BitmapProtectionCap = BitmapFactory.decodeResource(getResources(), R.drawable.protection_cap, opt);
		m_BitmapProtectionCapOn = BitmapFactory.decodeResource(getResources(), R.drawable.protection_cap_on, opt);
		m_BitmapProtectionShirt = BitmapFactory.decodeResource(getResources(), R.drawable.protection_shirt, opt);
		m_BitmapProtectionShirtOn = BitmapFactory.decodeResource(getResources(), R.drawable.protection_shirt_on, opt);
		m_BitmapProtectionGlass = BitmapFactory.decodeResource(getResources(), R.drawable.protection_glass, opt);
		m_BitmapProtectionGlassOn = BitmapFactory.decodeResource(getResources(), R.drawable.protection_glass_on, opt);			
		m_BitmapUmbrella = BitmapFactory.decodeResource(getResources(), R.drawable.umbrella, opt);
		m_BitmapTimeIndicator = BitmapFactory.decodeResource(getResources(), R.drawable.time_indicator, opt);


		m_Paint = new Paint();
		m_Paint.setAntiAlias(true);
		m_Paint.setFilterBitmap(true);
		m_Paint.setDither(true);

		m_PaintTransparent = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintTransparent.setColor(Color.TRANSPARENT);

		m_PaintBlack = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintBlack.setColor(Color.BLACK);
		m_PaintBlack.setTextSize(12f * m_Density);
		m_PaintBlack.setTypeface(Utils.getTypefaceRegular(context));

		m_PaintWatchRing = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintWatchRing.setColor(Color.BLACK);
		m_PaintWatchRing.setStyle(Paint.Style.STROKE);
		m_PaintWatchRing.setStrokeWidth(1*m_Density);

		m_PaintUV = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintUV.setColor(Color.BLACK);
		m_PaintUV.setStyle(Paint.Style.STROKE);
		m_PaintUV.setStrokeWidth(8f*m_Density);	

		m_PaintShadowInterval = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintShadowInterval.setColor(getResources().getColor(R.color.colorWatchShadow));
		m_PaintShadowInterval.setStyle(Paint.Style.FILL);

		m_PaintGray2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintGray2.setColor(getResources().getColor(R.color.colorWatchCenterCircleRing));
		m_PaintGray2.setStyle(Paint.Style.STROKE);
		m_PaintGray2.setStrokeWidth(2f*m_Density);

		m_PaintInterval = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintInterval.setColor(getResources().getColor(R.color.colorWatchInterval));

		
		m_PaintDoubleGlassLight = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintDoubleGlassLight.setColor(getResources().getColor(R.color.colorWatchIntervalOverlap));
				
		m_PaintWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintWhite.setColor(Color.WHITE);
		m_PaintWhite.setStrokeWidth(2f*m_Density);
		m_PaintWhite.setTextSize(16f * m_Density);
		
		// 360 / 12 = 30 degrees per hour.
		m_Degrees = 360f / (float)m_Interval;
	}

	/**
	 * Marks the background for repainting and schedules a draw.
	 */
	public void redrawAll() {
		m_First = true;
		invalidate();
	}
	
	/**
	 * Repaints the background into m_Bitmap: the outer ring (skipped when Utils.isSunSense is
	 * true), 12 tick marks, UV-coloured rim arcs for the visible 12-hour window and the hour
	 * numbers. It returns true, which makes onDraw notify m_Listener.
	 */
	private boolean drawWatch() {	
		m_First = false;
		if (m_Bitmap == null)
			m_Bitmap = Bitmap.createBitmap((int)m_Width, (int)m_Height, Bitmap.Config.ARGB_8888);

		m_Bitmap.eraseColor(Color.TRANSPARENT);
		Canvas bitmapCanvas = new Canvas(m_Bitmap);	
		// Hour numbers sit 16 units inside the ring.
		float clockRadius = m_Radius - 16f*m_Density; //clock numbers

		m_PaintBlack.setStyle(Paint.Style.STROKE);
		m_PaintBlack.setStrokeWidth(1*m_Density);
		if (!Utils.isSunSense(m_Context)) {
			bitmapCanvas.drawCircle((float)m_CenterX, (float)m_CenterY, (float)m_Radius, m_PaintBlack);	
		}
		m_PaintBlack.setStyle(Paint.Style.FILL);
		int divisions = 12;


		//Sector lines
		Path path = new Path();
		for (int i = 0; i < divisions; ++i) {
			// Each tick runs from 6 units inside the ring out to the ring, and i / 12 is its
			// fraction of a turn.
			drawLine(path, 0.12f * m_Radius, (float)i / (float)divisions, m_CenterX, m_CenterY, m_Radius - 6f*m_Density, m_Radius);
		}
		bitmapCanvas.drawPath(path, m_PaintBlack);

		// Picks the 12-hour window to colour and label. With the latest stop before 18 it shows
		// 6:01 to 18:00; otherwise it shows the 12 hours ending at that stop, e.g. a stop of 20.5
		// gives 0.5 + 1/60 + 8, about 8.52, so 8:31 to 20:30.
		float stopTime = 0;
		for(IInterval interval : m_Intervals) {
			if (stopTime < interval.getStop())
				stopTime = interval.getStop();
		}
		float startTime;
		if (stopTime < 18)  {
			// Start and stop of a 12-hour window share one dial position. The extra minute,
			// together with the strict comparisons below, makes only the stop hour's label and arc
			// appear there.
			startTime = 6f +(1f/60f); //add a minute
			stopTime = 18f;
		} else {
			float f = stopTime % 1f;
			float intpart = (stopTime - f);
			startTime = (float)(f+(1f/60f)) + (float)((int)intpart - 12);
		} 
		
		if (Utils.isSunSense(m_Context)) {
			// Each 15-minute sample in the window becomes a quarter-hour arc of 7.5 degrees at 30
			// * hours - 90, with a matching thin segment of the black ring.
			if (m_Info != null && m_Info.Data.size() > 0) {					
				double uvColor = 0;				
				for (int i = 0; i < 24; ++i) {
					ArrayList<UVData> uvIntervals = getUvDataFromHour(i);
					for (UVData uvData : uvIntervals) {
						if (uvData.getTotalMinutes() > startTime*60 && uvData.getTotalMinutes() < stopTime*60) {
							// The UV type decides whether the clear-sky or the cloud-corrected
							// value sets the colour.
							if (m_UVType == GlobalConstants.UV_TYPE_CLEAR_SKY)
								uvColor = uvData.UvClearSky;
							else
								uvColor = uvData.UvCloudCorrected;
							m_PaintUV.setColor(Utils.getUVColor(m_Context, uvColor));
							float temp = (float)uvData.getTotalMinutes() / 60f;
							bitmapCanvas.drawArc(m_RectBlackCircle, (30 * (temp)) - 90, (30 * 0.25f), false, m_PaintWatchRing);
							bitmapCanvas.drawArc(m_RectUVValues, (30 * (temp)) - 90, (30 * 0.25f), false, m_PaintUV);
						}
					}
				}							
			}
			// The current-time marker sits 10 units outside the ring.
			drawTimeIndicator(bitmapCanvas, m_Radius + 10f*m_Density, m_CurrentTime, m_CenterX, m_CenterY);
		} else {				
			if (m_Info != null && m_Info.Data.size() > 0) {					
				double uvColor = 0;
				for (int i = 0; i < 24; ++i) {	
					// One hourly sample per hour, drawn as a full 30-degree arc starting at that
					// hour's position.
					UVData uvData = getUvDataFromSet(i);
					if (uvData.getTotalMinutes() > startTime*60 && uvData.getTotalMinutes() < stopTime*60) {
						if (m_UVType == GlobalConstants.UV_TYPE_CLEAR_SKY)
							uvColor = uvData.UvClearSky;
						else
							uvColor = uvData.UvCloudCorrected;
						m_PaintUV.setColor(Utils.getUVColor(m_Context, uvColor));
						bitmapCanvas.drawArc(m_RectUVValues, (30 * i) - 90, (30), false, m_PaintUV);
					}
				}				
			}		
		}
		
		float textRadius;
		textRadius = clockRadius;
		// Labels only the hours inside the window, at i / 12 of a turn, so 6 and 18 never both
		// appear.
		for (int i = 0; i <= 24; ++i) {
			if (i > startTime && i <= stopTime) {
				float f = i / m_Interval;
				drawHour(bitmapCanvas, m_PaintBlack, i, f, textRadius);
			}
		}
		return true;
	}
		


	/**
	 * Places a rotated marker on the dial. Hour 15 gives 2π * 1.25 - π/2 = 2π, the 3 o'clock
	 * position, and the bitmap turns 30 * 15 = 450 degrees, which is the same as 90. A new rotated
	 * bitmap is made on every call and drawn 18 units square, centred on that point.
	 */
	private void drawTimeIndicator(Canvas canvas, float radius, float hour, final float x0, final float y0) {
		float angle = TWO_PI * ((float)hour / (float)m_Interval) - PI_OVER_TWO;
		float cosVal = (float)Math.cos(angle);
		float sinVal = (float)Math.sin(angle);
		float x1 = m_CenterX + radius * cosVal;
		float y1 = m_CenterY + radius * sinVal;
		float size = 18f * m_Density;
		float offset = size / 2f;

		Matrix matrix = new Matrix();
		matrix.preRotate(30 * hour);
		Bitmap timeIndicatorRotated = Bitmap.createBitmap(m_BitmapTimeIndicator, 0, 0, m_BitmapTimeIndicator.getWidth(), m_BitmapTimeIndicator.getHeight(), matrix, true);
		drawBitmap(canvas, timeIndicatorRotated, x1 - offset, y1 - offset, size, size);		
	}	

	/**
	 * Adds one closed thin quadrilateral along a radius from r0 to r1. The hour argument is a
	 * fraction of a full turn (i / 12 from drawWatch). The four corners are shifted either side of
	 * the radius by a perpendicular offset.
	 */
	private static void drawLine(Path path,  final float width, final float hour, final float cx, final float cy, final float r0, final float r1) {
		float angle = TWO_PI * hour - PI_OVER_TWO;
		float cosVal = (float)Math.cos(angle);
		float sinVal = (float)Math.sin(angle);
		float x0 = cx + r0 * cosVal;
		float y0 = cy + r0 * sinVal;
		float x1 = cx + r1 * cosVal;
		float y1 = cy + r1 * sinVal;
		// (dy, -dx) is perpendicular to the radial segment.
		float offsetX = y1 - y0;
		float offsetY = -(x1 - x0);
		// Scales the perpendicular vector to length width / 10, so the tick's total thickness is
		// width / 5, which is 0.024 of the radius for drawWatch's ticks.
		float mag = width / 10f / (float)Math.sqrt(offsetX * offsetX + offsetY * offsetY);
		offsetX *= mag;
		offsetY *= mag;

		path.moveTo(x0 - offsetX, y0 - offsetY); //inner
		path.lineTo(x1 - offsetX, y1 - offsetY); //outer
		path.lineTo(x1 + offsetX, y1 + offsetY); //outer
		path.lineTo(x0 + offsetX, y0 + offsetY); //inner
		path.close();
	}

	/**
	 * Collects every Data15 sample whose local hour matches, normally the four quarter-hours of
	 * that hour.
	 */
	private ArrayList <UVData> getUvDataFromHour(int hour) {
		ArrayList <UVData> items = new ArrayList<UVData>();
		for (UVData i: m_Info.Data15)		
			if (i.getLocalTimeHour() == hour)
				items.add(i);
		return items;
	}	
	
	/**
	 * Returns the first hourly sample for that hour, or null if none matches.
	 */
	private UVData getUvDataFromSet(int hour) {		
		UVData value = null;
		for (UVData i: m_Info.Data)
			if (i.getLocalTimeHour() == hour) {
				value = i;
				break;
			}
		return value;
	}	
	
	/**
	 * The calculation runs before drawing so the centre texts, shade times and adjusted limit are
	 * current for this frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (m_StartNewDay)
			startNewDay();
		else
			calculate();
	
		boolean forceUpdate = drawWatch();
		canvas.drawBitmap(m_Bitmap, 0, 0, m_PaintBlack);
		
		// Checked after calculate because calculate has just written the texts that stale data
		// must blank.
		if (m_Info.isUVDataTooOld()) {
			m_Text1 = "";
			m_Text2 = "";
		}
		drawLogo(canvas);
		drawInterval(canvas);
		drawCenterCircle(canvas);
		drawProtection(canvas);
		if (forceUpdate && m_Listener != null) {
			m_Listener.update();
		}

	}
	
	/**
	 * A square logo is drawn 40 units square, 95 units above the centre. Any other shape is drawn
	 * as a 90 by 20 banner 80 units above it.
	 */
	private void drawLogo(Canvas canvas) {
		//If width == height
		if (m_BitmapLogo.getWidth() == m_BitmapLogo.getHeight())
			drawBitmap(canvas, m_BitmapLogo, m_CenterX - 20f*m_Density, m_CenterY - 95f*m_Density, 40f*m_Density, 40f*m_Density);
		else //width >> height
			drawBitmap(canvas, m_BitmapLogo, m_CenterX - 45f*m_Density, m_CenterY - 80f*m_Density, 90f*m_Density, 20f*m_Density);
	}
	/**
	 * Recomputes the protection list on every draw and then draws a 90 by 24 strip below the
	 * centre with three icons: cap, shirt and glasses. Each icon uses its "on" bitmap when its id
	 * is in the list.
	 */
	private void drawProtection(Canvas canvas) {
		float backWidth = 90f * m_Density;
		float protectionBottom = m_CenterY + 50f * m_Density;
		float protectionBottomText = protectionBottom + 2f * m_Density;
		drawBitmap(canvas, m_BitmapProtectionBack, m_CenterX - backWidth/2f, protectionBottom, backWidth, 24f*m_Density);
		float iconSize1 = 20f * m_Density;		
		float iconSize2 = 20f * m_Density;
		
		calculateProtections();

		if (m_Protections.contains(GlobalConstants.PROTECTION_HAT)) {
			// Icons are 20 units square. The cap starts at centre - (20 + 20/1.3), about 35.4
			// units left, the shirt is centred at -10 and the glasses start at +15.4.
			drawBitmap(canvas, m_BitmapProtectionCapOn, m_CenterX - (iconSize1 + iconSize2 / 1.3f), protectionBottomText, iconSize1, iconSize2);	
		} else { //OFF
			drawBitmap(canvas, m_BitmapProtectionCap, m_CenterX - (iconSize1 + iconSize2 / 1.3f), protectionBottomText, iconSize1, iconSize2);	
		}
		if (m_Protections.contains(GlobalConstants.PROTECTION_T_SHIRT)) { //ON
			drawBitmap(canvas, m_BitmapProtectionShirtOn, m_CenterX - iconSize1/2,  protectionBottomText, iconSize1, iconSize2);				
		} else { //OFF
			drawBitmap(canvas, m_BitmapProtectionShirt, m_CenterX - iconSize1/2,  protectionBottomText, iconSize1, iconSize2);				
		}
		if (m_Protections.contains(GlobalConstants.PROTECTION_SUNGLASSES)) { //ON
			drawBitmap(canvas, m_BitmapProtectionGlassOn, m_CenterX + iconSize1 / 1.3f, protectionBottomText, iconSize1, iconSize2);				
		} else {
			drawBitmap(canvas, m_BitmapProtectionGlass, m_CenterX + iconSize1 / 1.3f, protectionBottomText, iconSize1, iconSize2);				
		}
	}
	
	/**
	 * Returns the list from the latest draw; it is replaced rather than changed on each draw.
	 */
	public ArrayList<Integer> getProtections() {
		return m_Protections;
	}
	
	private void calculateProtections() {
		// Uses the current user, UV type, reflection factor, intervals and 15-minute samples.
		m_Protections = UVDataManager.calculateProtections(m_User, 
				m_UVType, 
				m_ReflectionFactor, 
				m_Intervals, 
				m_UVData15Minutes);
	}

	/**
	 * Stretches the whole bitmap into the x, y, width, height box using the shared m_Paint.
	 */
	private void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y, float width, float height) {
		canvas.drawBitmap(bitmap, 
				new Rect(0,0,bitmap.getWidth(),bitmap.getHeight()), 
				new RectF(x,y,width+x, height+y), 
				m_Paint);
	}

	/**
	 * Lets onTouchEvent respond again after a warning set m_ShowDialog.
	 */
	public void hideDialog() {
		m_ShowDialog = false;
	}
	/**
	 * The centre disc has a 40-unit radius, 45 while pressed, and the image is 74 units square, 80
	 * while pressed. Its box is saved in m_RectCenterCircle for hit-testing, which is why
	 * onTouchEvent ignores touches until the first draw.
	 */
	private void drawCenterCircle(Canvas canvas) {
		float radius = 0;
		if (m_HitCenterCircle) {
			radius = 5f * m_Density;			
		}
		radius += 40f * m_Density;
		canvas.drawCircle(m_CenterX, m_CenterY, (int)radius, m_PaintWhite);
		
		//grey2
		canvas.drawCircle(m_CenterX, m_CenterY, (int)radius, m_PaintGray2);		
		
		float offset = 0;
		if (m_HitCenterCircle) {			
			offset = 5f * m_Density;			
		}
		RectF rect = new RectF(m_CenterX-37f*m_Density - offset,m_CenterY-37f*m_Density - offset,m_CenterX+37f*m_Density + offset ,m_CenterY+37f*m_Density + offset );
		Rect bitmapRect = new Rect(0,0,m_BitmapCenterCircle.getWidth(), m_BitmapCenterCircle.getHeight());
		canvas.drawBitmap(m_BitmapCenterCircle, bitmapRect, rect, m_Paint);		
		m_RectCenterCircle = rect;
		
		m_PaintWhite.setTypeface(Utils.getTypefaceRegular(getContext()));
		m_PaintWhite.setTextSize(12f * m_Density);
		// Half the measured width is subtracted so each line is centred horizontally.
		float s = m_PaintWhite.measureText(m_Text1) / 2f;
		canvas.drawText(m_Text1, m_CenterX - s, m_CenterY - 10f * m_Density, m_PaintWhite);
				
		m_PaintWhite.setTypeface(Utils.getTypefaceLight(getContext()));
		// The lower line uses 32 units instead of 36 when it shows the SPF word and
		// Utils.isRiemann is true.
		if (m_Text2.equals(getContext().getString(R.string.watch_text_spf)) && Utils.isRiemann(getContext()))
			m_PaintWhite.setTextSize(32f * m_Density);
		else
			m_PaintWhite.setTextSize(36f * m_Density);
		float s2 = m_PaintWhite.measureText(m_Text2) / 2f;
		canvas.drawText(m_Text2, m_CenterX - s2, m_CenterY + 20f * m_Density, m_PaintWhite);
	}

	/**
	 * Holds the application-wide calculation lock. For each interval it computes the dose, adds
	 * albedo to a running total, clears the shade times and collects the samples inside the
	 * interval. The total becomes a required protection value, sed. At 1 or below no SPF is shown.
	 * Otherwise it picks the first suitable account SPF, or falls back to the strongest one with
	 * shade periods, or, with no account SPFs, rounds sed up to a standard SPF.
	 */
	private void calculate() {
		synchronized (DorsalorApplication.LockCalculation) {
			//Total SED values Calculation
			float totalSed = 0;
			for (IInterval interval : m_Intervals) {
				double sedInterval = UVDataManager.calculateSEDose("NORMAL ", m_UVData15Minutes, interval.getStartTotalMinutes(), interval.getStopTotalMinutes(), m_UVType);
				interval.setDose((float) sedInterval);
				//Add albedo
				totalSed += interval.getDose() * (1 + m_ReflectionFactor);

				interval.setShadowStart(0f);
				interval.setShadowStop(0f);

				//Highest UV Value and Highest UV Value Time
				float adjustedStart = Utils.toClockDecimal(interval.getStartTotalMinutes());
				float adjustedStop = Utils.toClockDecimal(interval.getStopTotalMinutes());
				// adjust snaps each decimal hour to a quarter so the sample window lines up with
				// the 15-minute samples; the result is converted back to minutes.
				float startTotalMinutes = (float) (adjust(adjustedStart)*60.0f);
				float stopTotalMinutes = (float) (adjust(adjustedStop)*60.0f);

				// A new list on every run, so samples do not pile up across redraws.
				interval.setUVData(new ArrayList<UVData>());
				for (UVData uv : m_UVData15Minutes) {
					if (uv.getTotalMinutes() >= startTotalMinutes && uv.getTotalMinutes() <= stopTotalMinutes) {
						if (uv.UvClearSky > interval.getHighestUVValue()) {
							interval.setHighestUVValue(uv.UvClearSky);
							interval.setHighestUVTime(uv.getTotalMinutes());
						}
						interval.getUVData().add(uv.copy());
					}
				}
			}
			// Without both account and user, sed stays 0 and the no-SPF branch follows.
			float sed = 0;
			if (m_Account != null && m_User != null)
				sed = UVDataManager.getRecommendedSPF(getContext(), totalSed, m_User);
			
			if (sed <= 1) { //No SPF needed			
				m_Text1 = getContext().getString(R.string.watch_text_no);
				m_Text2 = getContext().getString(R.string.watch_text_spf);
				return;
			}			
			
			// Overwrites the stored list, so getSPFS also returns just [1] until setAccount runs
			// again.
			if (m_NoSPF) {
				 m_AccountSPFs = new ArrayList<Integer>();
				 m_AccountSPFs.add(1);
			}
				 
			boolean use = false; 			
			float apply = 0;
			
			// The first product whose real value times the quality factor is above sed wins, so a
			// list in ascending order gives the weakest sufficient SPF.
			for (Integer i : m_AccountSPFs) {
				//Take the first account SPF which is higher than needed, then stop				
				if (sed < SPF.getRealSpfValue(Utils.isRiemann(getContext()), i) * UVDataManager.getQualityApplyFactor(m_NoSPF)) {
					use = true;
					apply = SPF.getRealSpfValue(Utils.isRiemann(getContext()), i);
					break;
				}
			}
			
			// Shade is cleared before the branches so intervals that no longer need it are not
			// drawn with old shade wedges.
			for (IInterval interval : m_Intervals) {
				interval.setShadowStart(0f);
				interval.setShadowStop(0f);
				interval.setShadowDose(0f);
			}
			
			if (use) {
				//USE
				m_DailyMaxAdjusted = m_DailyMax * apply * UVDataManager.getQualityApplyFactor(m_NoSPF);
				if (m_NoSPF)  { //Plan your day doesn't want needed spf
					m_Text1 = getContext().getString(R.string.watch_text_no);
					m_Text2 = getContext().getString(R.string.watch_text_spf);
				} else {
					m_Text1 = getContext().getString(R.string.watch_text_use_spf);
					// A real value of 50 is shown as "50+"; anything else is turned back into a
					// label number by SPF.getSpfNumberFromValue.
					m_Text2 = apply==50? "50+" : ""+SPF.getSpfNumberFromValue(Utils.isRiemann(m_Context), apply);
				}
				return;
				
			} else { //Not found
				// No product is strong enough: the last, strongest entry is used and shade periods
				// are computed when sed is above what it gives.
				if (m_AccountSPFs != null && m_AccountSPFs.size() > 0) {
					//NOT OK, SHADOWS and SED					
					apply = SPF.getRealSpfValue(Utils.isRiemann(m_Context), m_AccountSPFs.get(m_AccountSPFs.size()-1));
					m_DailyMaxAdjusted = m_DailyMax * apply * UVDataManager.getQualityApplyFactor(m_NoSPF);
					if (sed > apply * UVDataManager.getQualityApplyFactor(m_NoSPF))  {	
						if (m_NoSPF)  { //Plan your day doesn't want needed spf
							m_Text1 = getContext().getString(R.string.watch_text_no);
							m_Text2 = getContext().getString(R.string.watch_text_spf);
						} else {
							m_Text1 = getContext().getString(R.string.watch_text_use_spf);
							m_Text2 = apply==50? "50+" : ""+SPF.getSpfNumberFromValue(Utils.isRiemann(m_Context), apply);
						}
						//---------------------------------------------------------------
						// Calculate Time Shifts
						//---------------------------------------------------------------
						calculateShadows(apply);
					}
						
					return;
				}

			}
			//User doesnt have SPF -> Recommend 
			//Only needed SPF
			m_Text1 = getContext().getString(R.string.watch_text_use_spf);
			
			apply = sed / UVDataManager.getQualityApplyFactor(m_NoSPF);
			
			// The Utils.isRiemann scale uses SPF.getRealSpfValue for 15, 20, 30 and 50. The other
			// scale uses the plain numbers, e.g. apply 18 rounds up to 20 and shows "20".
			if (Utils.isRiemann(getContext())) {
				if (apply <= SPF.getRealSpfValue(true, 15)) {
					m_Text2 = "15";
					apply = SPF.getRealSpfValue(true, 15);
				} else if (apply > SPF.getRealSpfValue(true, 15) && apply <= SPF.getRealSpfValue(true, 20)) {
					m_Text2 = "20";
					apply = SPF.getRealSpfValue(true, 20);
				} else if (apply > SPF.getRealSpfValue(true, 20) && apply <= SPF.getRealSpfValue(true, 30)) {
					m_Text2 = "30";
					apply = SPF.getRealSpfValue(true, 30);
				} else {
					m_Text2 = "50+";
					apply = SPF.getRealSpfValue(true, 50);
				}				
			} else {
				if (apply <= 5) {
					m_Text2 = "5";
					apply = 5;
				} else if (apply > 5 && apply <= 10) {
					m_Text2 = "10";
					apply = 10;
				} else if (apply > 10 && apply <= 15) {
					m_Text2 = "15";
					apply = 15;
				} else if (apply > 15 && apply <= 20) {
					m_Text2 = "20";
					apply = 20;					
				} else if (apply > 20 && apply <= 25) {
					m_Text2 = "25";
					apply = 25;					
				} else if (apply > 25 && apply <= 30) {
					m_Text2 = "30";
					apply = 30;
				} else if (apply > 30 && apply <= 40) {
					m_Text2 = "40";
					apply = 40;
				} else {
					m_Text2 = "50+";
					apply = 50;								
				}
			}
			m_DailyMaxAdjusted = m_DailyMax * apply * UVDataManager.getQualityApplyFactor(m_NoSPF);
			// apply was rounded up from sed / factor, so this holds only in the top "50+" bucket,
			// when the need is above even SPF 50.
			if (sed > apply * UVDataManager.getQualityApplyFactor(m_NoSPF)) {
				
				//---------------------------------------------------------------
				// Calculate Time Shifts
				//---------------------------------------------------------------
				calculateShadows(apply);
				
			}

		}
	}
	
	
	/**
	 * Clears the intervals at once; the next onDraw calls startNewDay, which builds a fresh
	 * interval starting at calendarString, or now when it is null.
	 */
	public void setStartNewDay(boolean start, String calendarString) {
		m_Intervals.clear();
		m_StartNewDay = start;
		m_StartNewDayDateTime = calendarString;
	}
		
	
	/**
	 * Hands the current intervals and factors to UVDataManager and keeps its adjusted daily max. A
	 * failed check blocks touches and reports MOVE or CALCULATE_BAD, depending on whether the
	 * result came from a move event.
	 */
	private void calculateShadows(float apply) {
		Utils.log("calculateShadows " + apply);
		ShadowResult result = UVDataManager.calculateShadows(apply, 
				m_Intervals, 
				m_UVData15Minutes, 
				m_UVType, 
				m_ReflectionFactor, 
				m_DailyMax, 
				m_DiffuseFactor, 
				m_NoSPF,
				false,
				false);
		
		//Check if test failed, and check if dialog is shown
		m_ShowDialog = result.ShowDialog;
		m_DailyMaxAdjusted = result.DailyMaxAdjusted;
		if (m_ShowDialog && m_BadCalculationListener != null) {
			if (result.FromMoveEvent)
				m_BadCalculationListener.badCalculation(DIALOG_TYPE_MOVE);
			else
				m_BadCalculationListener.badCalculation(DIALOG_TYPE_CALCULATE_BAD);
		}
	}
	
	/**
	 * Builds one interval from the start time. First it extends the end in 15-minute steps, up to
	 * 23:30, while the dose with albedo stays within the daily max. With at least 30 minutes the
	 * interval needs no SPF. Otherwise it tries SPFs from the weakest up until one allows 30
	 * minutes, and warns through the listener. It runs on every draw while m_StartNewDay is true.
	 */
	private void startNewDay() {
		m_First = true;
		
		Calendar c = null;
		if (m_StartNewDayDateTime == null) { //Now
			c = Calendar.getInstance();
			
		} else { 
			c = Utils.parseToCalendarWithTime(m_StartNewDayDateTime);
		}
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		// adjust snaps a decimal hour such as 9.1167 to 9.0, so the scan starts at minute 540.
		int startSelectedMinute = (int) (adjust(Utils.toClockDecimal(hour*60+min)) * 60);

		float sed = 0;
		boolean use = false;
		int tempMinute = 0;
		// Stops at the first step over the limit, so tempMinute is the last end that still fits.
		for (int i = startSelectedMinute + 15; i <= (23*60+30); i+=15) {			
			sed = (float)UVDataManager.calculateSEDose("DD START NEW DAY", 
				m_UVData15Minutes, 
				startSelectedMinute, 
				i, 
				m_UVType);
			
			sed *= (1 + m_ReflectionFactor);
		
			if (sed <= m_DailyMax) {
				use = true;
				tempMinute = i;
			} else {
				break;
			}
		}
			
		m_Intervals.clear();
		
		// Umbrella mode applies when nothing fits or less than 30 minutes does, e.g. a start of
		// 540 with tempMinute 555 gives only 15.
		boolean shouldRecommendUmbrella = (!use || (tempMinute - startSelectedMinute) < 2*15);

		if (shouldRecommendUmbrella) {
			resetCurrentSPF();
			// The first getNextSPF after the reset returns the weakest ladder entry.
			float currentSPF = getNextSPF();
			for (int i = startSelectedMinute + 15; i <= (23*60+30); i+=15) {			
				sed = (float)UVDataManager.calculateSEDose("START NEW DAY", 
					m_UVData15Minutes, 
					startSelectedMinute, 
					i, 
					m_UVType);
				//Add albedo
				sed *= 1 + m_ReflectionFactor;
				
				m_DailyMaxAdjusted = m_DailyMax * currentSPF * UVDataManager.getQualityApplyFactor(false);
				if (sed <= m_DailyMaxAdjusted) {
					use = true;
					tempMinute = i;
				} else {
					// The current SPF already allowed at least 30 minutes before this step went
					// over, so the interval ends at the last step that fitted.
					if (use && (tempMinute - startSelectedMinute) >= 2*15) { //Enough to create an interval
						m_Text1 = getContext().getString(R.string.watch_text_use_spf);
						m_Text2 = (int)getCurrentSPF() == 50? "50+" : ""+(int)getCurrentSPF();
						addInterval(Utils.toClockDecimal(startSelectedMinute), Utils.toClockDecimal(tempMinute), 0, 0);
						break; //STOP
					}
					
					//Dont take this SPF into account. It exceeds.
					if (m_CurrentSPFIndex + 1 >= m_StartNewDaySPFs.size())
						break;
					currentSPF = getNextSPF();
					//if none
					if (currentSPF > 50)
						break;
					
					//start again
					i = startSelectedMinute; //i+=15 => 1st
				}
			}
			// The scan reached 23:30 without going over, so the interval runs to the last step.
			if (m_Intervals.isEmpty() && use && (tempMinute - startSelectedMinute) >= 2*15) { //Fits until the end of the day
				m_Text1 = getContext().getString(R.string.watch_text_use_spf);
				m_Text2 = (int)getCurrentSPF() == 50? "50+" : ""+(int)getCurrentSPF();
				addInterval(Utils.toClockDecimal(startSelectedMinute), Utils.toClockDecimal(tempMinute), 0, 0);
			}
			
			// With m_NoSPF set, the no-SPF warning is raised and touches are blocked whatever
			// interval was found.
			if (m_NoSPF) {
				m_ShowDialog = true;
				if (m_BadCalculationListener != null)
					m_BadCalculationListener.badCalculation(DIALOG_TYPE_NO_SPF_WARNING);
				return;
			}

			// Warns when the ladder SPF that was needed is stronger than the last account SPF.
			if (m_AccountSPFs.size() > 0 && m_AccountSPFs.get(m_AccountSPFs.size()-1) < currentSPF) {
				m_ShowDialog = true;
				if (m_BadCalculationListener != null)
					m_BadCalculationListener.badCalculation(DIALOG_TYPE_SPF_WARNING);
			}
		} else {
			// Enough time fits without SPF, so the interval spans the whole fitting range.
			m_Text1 = getContext().getString(R.string.watch_text_no);
			m_Text2 = getContext().getString(R.string.watch_text_spf);
			addInterval(Utils.toClockDecimal(startSelectedMinute), Utils.toClockDecimal(tempMinute), 0, 0);
		}		
	}
	
	/**
	 * Ladder of SPFs tried by startNewDay, weakest first; index -1 means nothing has been taken
	 * yet.
	 */
	private void resetCurrentSPF() {
		m_StartNewDaySPFs = new ArrayList<Float>();
		m_CurrentSPFIndex = -1;
		if (Utils.isRiemann(getContext())) {
			m_StartNewDaySPFs.add(15f);
			m_StartNewDaySPFs.add(20f);			
			m_StartNewDaySPFs.add(30f);
			m_StartNewDaySPFs.add(50f); //last 
		} else {		
			m_StartNewDaySPFs.add(5f);
			m_StartNewDaySPFs.add(10f);
			m_StartNewDaySPFs.add(15f);
			m_StartNewDaySPFs.add(20f);
			m_StartNewDaySPFs.add(25f);
			m_StartNewDaySPFs.add(30f);
			m_StartNewDaySPFs.add(40f);		
			m_StartNewDaySPFs.add(50f); //last 		
		}
	}
	
	
	/**
	 * Moves to the next ladder entry. Callers check m_CurrentSPFIndex + 1 against the size before
	 * calling it again.
	 */
	private float getNextSPF() {
		m_CurrentSPFIndex++;
		return m_StartNewDaySPFs.get(m_CurrentSPFIndex);
	}
	
	private float getCurrentSPF() {
		return m_StartNewDaySPFs.get(m_CurrentSPFIndex);
	}
	
	/**
	 * DOWN marks the centre circle or the first pin under the finger, MOVE drags the marked start
	 * or stop pin, and UP snaps the times and recalculates. Every event ends in invalidate and
	 * returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a warning is pending, touches are consumed without effect.
		if (m_ShowDialog)
			return true;
		// m_RectCenterCircle is set only by drawing, so touches before the first draw are consumed
		// unhandled.
		if (m_RectCenterCircle == null)
			return true;
		float eventX = event.getX();
		float eventY = event.getY();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (!m_RectCenterCircle.contains(eventX, eventY)) { //Check if user pressed on the center circle
				// Searches from the last interval backwards so the pin drawn on top wins when pins
				// overlap. Within an interval start is tested before stop, then shade start and
				// shade stop.
				for (int i = m_Intervals.size()-1; i >= 0; --i) { //Check if user touched on a pin
					IInterval t = m_Intervals.get(i);

					//Has user hit the start pin
					t.setHitStart(t.getStartRect().contains(eventX, eventY));
					if (!t.getHitStart()) {
						//Has user hit the stop pin
						t.setHitStop(t.getStopRect().contains(eventX, eventY));
						if (!t.getHitStop()) {
							//Has user hit the start shadow pin
							t.setHitStartShadow(t.getStartShadowRect().contains(eventX, eventY));
							if (!t.getHitStartShadow()) {
								//Has user hit the stop shadow pin
								t.setHitStopShadow(t.getStopShadowRect().contains(eventX, eventY));
							}
						}
					}					
					if (t.getHitStart() || t.getHitStop() || t.getHitStartShadow() || t.getHitStopShadow()) {
						// Grabbing a pin leaves start-new-day mode, so onDraw goes back to
						// calculate.
						m_StartNewDay = false;
						if (m_HitListener != null)
							m_HitListener.hit();
						break;
					}
				}
			} else {
				// Centre presses are ignored while the UV data is too old.
				if (m_Info != null && !m_Info.isUVDataTooOld())
					m_HitCenterCircle = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The flag is cleared only when a hit listener exists to receive hitCenter.
			if (m_HitCenterCircle) {
				if (m_HitListener != null) {
					m_HitCenterCircle = false;
					m_HitListener.hitCenter();
				}
			}

			// For each interval whose start or stop was being dragged, all four times are snapped
			// to quarter hours and a minimum length of 30 minutes is kept.
			for (IInterval i : m_Intervals) {
				if (i.getHitStart() || i.getHitStop()) {
					if (m_HitListener != null) 	{				
						m_HitListener.release();
					}
					i.setHitStart(false);
					i.setHitStop(false);					

					//Adjust to the closest 0.25f
					i.setStart(adjust(i.getStart()));
					i.setStop(adjust(i.getStop()));					
					i.setShadowStart(adjust(i.getShadowStart()));
					i.setShadowStop(adjust(i.getShadowStop()));

					// Equal times push the stop out, e.g. 10.0 to 10.0 becomes 10.0 to 10.5; a
					// 15-minute interval such as 10.0 to 10.25 moves its start back to 9.75.
					if (i.getStart() == i.getStop()) { //Stop cannot be equal to start					
						i.setStop(i.getStart()+0.5f);						
					} else if (i.getStart() + 0.5f > i.getStop()) {						
						i.setStart(i.getStart() - 0.25f);
					} else if (i.getStop() - 0.5f < i.getStart()){ //Stop must be at least 2 quarters higher								
						i.setStop(i.getStop() + 0.25f);
					}

					// Factors are refreshed and calculate runs at once, so the texts and shade
					// times match the new times before the listener reads them.
					i.adjustFactors();
					calculate();
					
					if (m_Listener != null) {
						m_Listener.update();
					}					
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// i2 is the loop index, used to look up the previous and next interval.
			int i2 = 0;
			for (IInterval i : m_Intervals) {
				if (i.getHitStart() || i.getHitStop()) {					
					// Angle of the touch measured clockwise from 12 o'clock: acos gives 0 to 180
					// degrees for the right half, which is mirrored for the left. A touch straight
					// right of the centre gives acos(0) = 90 degrees, so 3 hours; straight left
					// gives 270, so 9.
					double radianAngleGap = Math.acos((m_HalfHeight - (double) eventY) /
							Math.sqrt(Math.pow((double) eventX - m_HalfWidth, 2.0) + Math.pow(m_HalfHeight - (double) eventY, 2.0)));
					double degreeAngleGap = Math.toDegrees(radianAngleGap);
					double rawDegrees = degreeAngleGap;
					if (((double) eventX - m_HalfWidth) >= 0.0)
						rawDegrees = degreeAngleGap;
					else if (((double) eventX - m_HalfWidth) < 0.0)
						rawDegrees = 360.0 - degreeAngleGap;
					// degrees now holds a dial hour from 0 to 12.
					float degrees = (float) (rawDegrees / 360.0) * 12.0f;//12 hours
					// Factor 1 means the first turn of the dial and 2 the second, with 12 added.
					// Crossing the top switches the turn: a start between 9 and 12 of its turn
					// dragged into 0 to 3 moves to the second turn, e.g. 11.5 to 12.25. The
					// reverse moves back unless the start is 23 or later.
					if (i.getHitStart()) {
						//AM or PM
						if (i.getStart() % 12f < 12f && i.getStart()%12f >= 9f) {
							//The selected hour is PM
							//The touched time must be PM
							if (degrees >=0 && degrees < 3) {
								if (i.getFactorStart() == 1)
									i.setFactorStart(2);
							}
						} else if (i.getStart()%12f < 3f && i.getStart() % 12f >= 0f) {
							//The selected hour is AM
							//The touch time must be AM
							if (degrees < 12 && degrees >= 9f) {
								//TAKE IT BACK TO AM
								if (i.getStart() < 23f)
									i.setFactorStart(1);
							}
						}
						if (i.getFactorStart() == 2)
							degrees += 12;
						//Lock time							
						if (i.getStart() - degrees < 2f) {
							i.setStart(degrees);
						} else {
							Utils.log("Ignore");

						}
					} else if (i.getHitStop()) {
						//AM or PM
						if (i.getStop()%12f < 12f && i.getStop()%12f >= 9f) {
							//The selected hour is PM
							//The touched time must be PM
							if (degrees >=0 && degrees < 3) {
								i.setFactorStop(2);
							}
						} else if (i.getStop()%12f < 3f && i.getStop()%12f >= 0f) {
							//The selected hour is AM
							//The touch time must be AM
							if (degrees < 12 && degrees >= 9f) {
								//TAKE IT BACK TO AM
								if (i.getStop() < 15f)
									i.setFactorStop(1);

							}
						}
						if (i.getFactorStop() == 2)
							degrees += 12;
						//Lock time	
						if (i.getStop() - degrees < 2f) {
							i.setStop(degrees);
						} else {
							Utils.log("Ignore");
						}
					}

					// After a start move the stop is pushed 30 minutes ahead if the start passed
					// it, and the start is kept after the previous interval's stop. If it now runs
					// into the next interval, both times are clamped and the drag ends. The shade
					// start is kept at or after the start.
					if (i.getHitStart()) {
						if (i.getStart() > i.getStop()) {
							i.setStop(i.getStart()+0.5f);
							if (i.getStop() < 12f)
								i.setFactorStop(1);
							else
								i.setFactorStop(2);
						}
						if (m_Intervals.size() > 1) {
							if (i2 > 0) {
								IInterval t2 = m_Intervals.get(i2-1);
								if (i.getStart() < t2.getStop()) {
									i.setStart(t2.getStop());
								}
							}
						}					
						// Touching the next interval pins the stop to its start, places the start
						// 30 minutes earlier and releases the drag.
						if (m_Intervals.size() > 1) {
							if (i2 + 1 < m_Intervals.size()) {
								IInterval t2 = m_Intervals.get(i2+1);
								if (i.getStop() > t2.getStart()) {
									i.setStop(t2.getStart());
									i.setStart(i.getStop() - 0.5f);
									i.setHitStop(false);
									i.setHitStart(false);
								}
							}
						}
						//Shadow
						if (i.getStart() > i.getShadowStart()) {
							i.setShadowStart(i.getStart());
							if (i.getShadowStart() < 12f)						
								i.setFactorStartShadow(1);
							else
								i.setFactorStartShadow(2);
						}
					}
					// Mirror of the start rules: the stop stays before the next interval, a clash
					// with the previous one shifts the interval and ends the drag, the start is
					// pulled back if passed, and the shade stop stays within the stop.
					if (i.getHitStop()) {
						if (m_Intervals.size() > 1) {
							if (i2 < (m_Intervals.size() - 1)) {
								IInterval t2 = m_Intervals.get(i2+1);
								if (i.getStop() > t2.getStart()) {
									i.setStop(t2.getStart());
								}
							}
						}						
						if (m_Intervals.size() > 1) {
							if (i2 > 0) {
								IInterval t2 = m_Intervals.get(i2-1);
								if (i.getStart() < t2.getStop()) {
									i.setStart(t2.getStop());
									i.setStop(i.getStart() + 0.5f);
									i.setHitStop(false);
									i.setHitStart(false);
								}
							}
						}
						if (i.getStop() < i.getStart()) {
							i.setStart(i.getStop() - 0.5f);											
							if (i.getStart() < 12f)
								i.setFactorStart(1);
							else
								i.setFactorStart(2);
						}
						//shadow														
						if (i.getStop() < i.getShadowStop()) {
							i.setShadowStop(i.getStop());
							if (i.getShadowStop() < 12f)
								i.setFactorStopShadow(1);
							else
								i.setFactorStopShadow(2);
						}
					}
					// Keeps times on the displayed range: starts from 6.5 to 23.5 and stops from 7
					// to 24, with any stop past 23:45 snapped to 24.
					if (i.getStart() > 23.5f)
						i.setStart(23.5f);
					if (i.getStart() < 6.5f)
						i.setStart(6.5f);
					if (i.getStop() > 23+(45f/60f))
						i.setStop(24f);
					if (i.getStop() < 7f)
						i.setStop(7f);

					// Past 18:30, drawWatch's visible window starts to move with the latest stop.
					if (i.getStop() > 18+(30f/60))
						m_First = true;
					// When Utils.isSunSense is true, the intervals together must span less than
					// one turn. The first start stays within 11.75 hours before the last stop, and
					// the last stop within 11.75 hours after the first start.
					if (Utils.isSunSense(m_Context)) {
						if (m_Intervals.size() > 1) {
							if (i2 == 0) {
								IInterval t2 = m_Intervals.get(m_Intervals.size()-1);
								if (i.getStart() + 12 < t2.getStop()) {
									i.setStart(t2.getStop() - (12f - (15f / 60f)));
									if (i.getStop() < i.getStart()) {
										i.setStop(i.getStart() + 0.5f);
									}
								}
							} else if (i2 == m_Intervals.size()-1) {
								IInterval t2 = m_Intervals.get(0);
								if (i.getStop() - 12 > t2.getStart()) {
									i.setStop(t2.getStart() + (12f - (15f / 60f)));
									if (i.getStart() > i.getStop()) {
										i.setStart(i.getStop() - 0.5f);
									}
								}
							}
						}
						// An interval is held to 11.75 hours by moving the dragged end, e.g. a
						// start of 8 with the stop dragged to 20 gives 8 + 11.75 = 19.75.
						if (i.getStart() + (12f - (15f / 60f)) < i.getStop()) {
							if (i.getHitStop())
								i.setStop(i.getStart() + (12f - (15f / 60f)));
							else if (i.getHitStart())					
								i.setStart(i.getStop() - (12f - (15f / 60f)));							
						}
					}

					if (m_Listener != null)  {				
						m_Listener.update();
					}
				}
				// Shade factors are refreshed for every interval on each move, whether it is
				// dragged or not.
				i.adjustShadowFactors();
				++i2;
			}			
		}
		invalidate();
		return true;
	}
	
	/**
	 * Snaps a decimal hour to the nearest quarter; callers pass hours despite the parameter name.
	 * Each bucket runs between sixteenths around its quarter, e.g. 9.40 has fraction .40 above
	 * .375 and becomes 9.5, and 9.9 becomes 10.0. The value is rebuilt from the integer part's
	 * text, such as "9.25".
	 */
	private float adjust(float minutes) {	
		float f = minutes%1f;
		float intpart = (minutes - f);	
		if (f <= (2f/16f)) { // Set to : 2:00
			minutes = Float.parseFloat(((int)intpart)+".0");
		} else if (f > (2f/16f) && f <= (6f/16f)) { //Set to: 2:15 			
			minutes = Float.parseFloat(((int)intpart)+".25");
		} else if (f > (6/16f) && f <= (10f/16f)) { //Set to: 2:30
			minutes = Float.parseFloat(((int)intpart)+".5");
		} else if (f > (10f/16f) && f <= (14f/16f)) { //Set to: 2:45
			minutes = Float.parseFloat(((int)intpart)+".75");
		} else if (f > (14f/16f)) { //Set to: 3:00
			minutes = Float.parseFloat(((int)(intpart+1))+".0");
		}
		return minutes;
	}

	/**
	 * Draws each interval as a wedge from the centre at hours * 30 - 90 degrees, e.g. 9 to 14
	 * starts at 180 and sweeps 150. It adds the shade wedge with an umbrella pin when both shade
	 * times are above 0, then the start and stop pins, whose drawing also sets the hit boxes used
	 * by onTouchEvent.
	 */
	private void drawInterval(Canvas canvas){		
		for (IInterval i : m_Intervals) {
			float startAngle = i.getStart() * m_Degrees;
			float endAngle = i.getStop() * m_Degrees;
			float sweepAngle = endAngle - startAngle;
			canvas.drawArc(m_RectWatchInterval, startAngle - 90, sweepAngle, true, m_PaintInterval);
			// Intervals longer than 12 hours sweep more than a turn, and the overlapping part is
			// painted again, e.g. 6 to 19 sweeps 390 degrees and adds a 30-degree overlap.
			if (sweepAngle > 360) {
				//It turns 2 times
				canvas.drawArc(m_RectWatchInterval, startAngle - 90, sweepAngle - 360, true, m_PaintDoubleGlassLight);				
			}

			float shadowStart = 0, shadowEnd = 0;
			shadowStart = i.getShadowStart() * m_Degrees;
			shadowEnd = i.getShadowStop() * m_Degrees;
			if (i.getShadowStart() > 0 && i.getShadowStop() > 0) {
				float sweepAngleDark = shadowEnd - shadowStart;
				canvas.drawArc(m_RectWatchInterval, shadowStart - 90, sweepAngleDark, true, m_PaintShadowInterval);
				// The shade pin sits at the midpoint of the shade period; type 3 never uses the
				// paint because it skips the line.
				drawPin(canvas, null, ((i.getShadowStop() - i.getShadowStart())/2f+i.getShadowStart()) /(float)m_Interval, m_RadiusPin, 3, m_PindHead, i);				
			}
			drawPin(canvas, m_PaintBlack, i.getStart()/(float)m_Interval, m_RadiusPin, 1, m_PindHead, i);
			drawPin(canvas, m_PaintBlack, i.getStop()/(float)m_Interval, m_RadiusPin, 2, m_PindHead, i);		

		}
	}
	
	/**
	 * Puts a pin at m_RadiusPin for the given fraction of a turn. Types 1 and 2 are start and stop
	 * and draw a line from the centre; type 3 is a shade pin with an umbrella icon. A pin being
	 * dragged gets a head 1.5 times larger.
	 */
	private void drawPin(Canvas canvas, Paint paint, float hour, float radius, int type, float head, final IInterval interval) {
		float angle = TWO_PI * hour - PI_OVER_TWO;
		float cosVal = (float)Math.cos(angle);
		float sinVal = (float)Math.sin(angle);
		float x1 = m_CenterX + radius * cosVal;
		float y1 = m_CenterY + radius * sinVal;
		if (type != 3) //Not a shadow pin
			canvas.drawLine(m_CenterX, m_CenterY, x1, y1, paint);
		if (type == 1) {
			if (interval.getHitStart()) { 
				head = head * 1.5f;
			}
		}
		if (type == 2) { 						
			if (interval.getHitStop()) 
				head = head * 1.5f;
		}
		canvas.drawCircle(x1, y1, head, m_PaintWhite);
		m_PaintBlack.setStrokeWidth(1*m_Density);
		m_PaintBlack.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(x1, y1, head, m_PaintBlack);
		m_PaintBlack.setStyle(Paint.Style.FILL);
		if (type == 3) { //Draw shadow
			float shadowWidth = 14f * m_Density;
			float shadowHeight = 14f * m_Density;
			drawBitmap(canvas, m_BitmapUmbrella, x1 - shadowWidth/2f, y1 - shadowHeight/2f, shadowWidth, shadowHeight);
		}
		// Switches off smoothing on the shared bitmap paint; it stays off for every later
		// drawBitmap that uses m_Paint.
		m_Paint.setAntiAlias(false);
		m_Paint.setFilterBitmap(false);
		// Start and stop pins get a 40-unit square touch box centred on the head; shade pins get
		// none here.
		float offset = 20f * m_Density;
		if (type == 1) { //start					
			interval.getStartRect().set(x1 - offset, y1 - offset, x1 + offset, y1 + offset);
		} else if (type == 2) { //stop					
			interval.getStopRect().set(x1 - offset, y1 - offset, x1 + offset, y1 +offset);
		}
	}
	
	/**
	 * Hour 0 is labelled "12" and afternoon hours keep their 13 to 24 numbers. Half the text width
	 * and half the text size are applied to centre the label on its point.
	 */
	private void drawHour(Canvas canvas, Paint border, int h, float point, float r) {
		float angle = point * TWO_PI - PI_OVER_TWO;
		float cosVal = (float)Math.cos(angle);
		float sinVal = (float)Math.sin(angle);
		float x = m_CenterX + r * cosVal;
		float y = m_CenterY + r * sinVal;	

		String s;
		s = h == 0? "12" : ""+h;
		float offsetX = (float)border.measureText(s) / 2f;
		float offsetY = border.getTextSize() / 2f;
		canvas.drawText(s, x - offsetX, y + offsetY, border);			
	}

	
	/**
	 * For example, 840 pixels at 480 dpi is 840 / 3 = 280 dp.
	 */
	private float convertPixelsToDp(float px, Context context){
		return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}
	
}
