/*
 * Draws a square badge, sized from the view height, showing today's maximum UV index: a "MAX UVI /
 * today" heading, five stepped bars with 1 to 5 of them filled in the UV color, and a text label
 * from UVDataManager at the bottom. setUVMax stores the value and invalidates, and onDraw reads it
 * on the next pass. Every position is a multiple of m_Density, which onSizeChanged derives from
 * the height, so the layout only fits once the view has its first size.
 */
package com.dallero.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.dorsalor.suncoach.R;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.utils.Utils;

/**
 * Class used for UV index summary in home screen (left-bottom)
 * Class will draw the max UV index of today as a row of bars
 *
 */
public class UVIndicatorView extends View {

	/**
	 * Scale unit of about one fortieth of the view height in pixels; onDraw expresses its
	 * coordinates and text sizes in these units.
	 */
	private float m_Density = 1;
	private float m_Width = 0;
	private float m_Height = 0;
	private Paint m_PaintBackground;
	private double m_UV;
	private Context m_Context;
	private Paint m_PaintText;
	private Paint m_Paint;
	
	public UVIndicatorView(Context context) {
		super(context);
		init(context);
	}

	public UVIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UVIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setUVMax(double UV) {
		m_UV = UV;
		invalidate();
	}
	
	/**
	 * Convert pixel to density pixel
	 * 
	 * @param px
	 * @param context
	 * @return float
	 */
	private float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by the screen dpi relative to the 160 dpi baseline, e.g. 320 px at 320 dpi gives
        // 160 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
}
	
	private void init(Context context) {
		m_Context = context;	
		// m_Width is still 0 here, so this yields 0; the usable scale is set in onSizeChanged.
		m_Density = convertPixelsToDp(m_Width, m_Context) * context.getResources().getDisplayMetrics().density / 40;
		m_PaintBackground = new Paint();
		m_PaintBackground.setColor(m_Context.getResources().getColor(R.color.colorDorsalor));
		
		m_PaintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_PaintText.setColor(Color.WHITE);
		
		m_Paint = new Paint();
		m_Paint.setStyle(Style.FILL);
		m_Paint.setColor(Color.WHITE);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_Width = h; // square drawing area based on the height
		m_Height = h;
		// Dividing by densityDpi/160 and multiplying by density cancel when Android sets density
		// to densityDpi/160, leaving h/40; an 80 px tall view gives 2.
		m_Density = convertPixelsToDp(m_Width, m_Context) * m_Context.getResources().getDisplayMetrics().density / 40;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(0,0, m_Width, m_Height, m_PaintBackground);
		
		double UV = m_UV;
		
		// Bars start 3 units from the left, are 6 units wide with 1 unit gaps, and share a bottom
		// edge at 30 units; PADDING_TOP_PX is scaled only where it is used.
		float PADDING_LEFT_PX = 3 * m_Density; 
		float PADDING_TOP_PX = 26.0f;
		float PADDING_BACK = 1.0f;
		float PADDING_BOTTOM_PX = 30f * m_Density;
		float ONE_WIDTH = 6.0f * m_Density;
		
		// MAX UVI TODAY
		m_PaintText.setTextSize(8 * m_Density);
		canvas.drawText("MAX UVI", PADDING_LEFT_PX, 10 * m_Density, m_PaintText);
		m_PaintText.setTextSize(6 * m_Density);
		canvas.drawText("today", PADDING_LEFT_PX, 16 * m_Density, m_PaintText);
		
		String sHours = UVDataManager.uvIndexToString(m_Context, UV);
		
		m_PaintText.setTextSize(7 * m_Density);
		float textWidth = m_PaintText.measureText(sHours);
		// Centers the label horizontally and puts its baseline 2 units above the bottom edge.
		canvas.drawText(sHours, m_Width / 2 - textWidth / 2, m_Height - 2 * m_Density, m_PaintText);
		
		// number of filled bars for the UV level
		int iCount = UV <= 2.9 ? 1 : ( (UV > 2.9 && UV <= 5.9) ? 2 : ((UV > 5.9 && UV <= 7.9) ? 3 : ((UV > 7.9 && UV <= 10.9) ? 4 : 5 ) ) ); 
		
		// Thresholds 2.9, 5.9, 7.9 and 10.9 give 1 to 5 filled bars, e.g. UV 6.5 fills three. Bar
		// i spans (26 - 2i) to 30 units, so heights are 4, 6, 8, 10 and 12, and the five bars end
		// at 3 + 5 × 7 = 38 of the 40 units.
		for (int i = 0; i < 5; ++i) {
			
			if (i < iCount) { // filled bar
				m_Paint.setStyle(Style.FILL);
				m_Paint.setColor(Utils.getUVColor(m_Context, UV));
				canvas.drawRect(PADDING_LEFT_PX, (PADDING_TOP_PX - i * 2) * m_Density, PADDING_LEFT_PX + ONE_WIDTH, PADDING_BOTTOM_PX, m_Paint);
				
			}
			// border
			m_Paint.setStyle(Style.STROKE);
			m_Paint.setColor(Color.WHITE);
			// The white outline goes on after the fill for every bar, so empty bars still show and
			// filled ones keep a border; the style is reset each pass because the fill step
			// changes it.
			canvas.drawRect(PADDING_LEFT_PX, (PADDING_TOP_PX - i * 2) * m_Density, PADDING_LEFT_PX + ONE_WIDTH, PADDING_BOTTOM_PX, m_Paint);
			
			PADDING_LEFT_PX += ONE_WIDTH + PADDING_BACK * m_Density;
		}	
	}
}
