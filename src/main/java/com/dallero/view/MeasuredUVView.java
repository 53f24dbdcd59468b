/*
 * A custom view that draws a UV reading as a caption and a horizontal bar with a marker bitmap at
 * the bar's end. setState chooses what onDraw shows: states 0 and 3 draw empty text, state 1 draws
 * a connecting message, and any other state draws the value from setUVValue. Both setters call
 * invalidate to trigger a redraw. Sizes come from onSizeChanged, so before layout the width is 0
 * and everything collapses to the left edge.
 */
package com.dallero.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.dorsalor.suncoach.R;

public class MeasuredUVView extends View {

	private Context m_Context;
	private float m_Width = 0;
	private float m_Height = 0;
	private Paint m_Paint;
	public int m_State = 0;
	private double m_UVValue = 0;
	private Bitmap m_Bitmap;
	private float m_Density;
	private boolean m_IsLarge;
	private boolean m_IsXlarge;

	public MeasuredUVView(Context context) {
		super(context);
		init(context);
	}

	public MeasuredUVView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MeasuredUVView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public void setState(int state) {
		m_State = state;
		// States 0 and 1 drop any earlier reading, so switching back to a value state shows 0
		// until setUVValue is called again.
		if (m_State==0||m_State==1) m_UVValue = 0;
		invalidate();
	}

	public void setUVValue(double uvValue) {
		m_UVValue = uvValue;
		invalidate();
	}

	private void init(Context context) {
		m_Context = context;
		m_Density = m_Context.getResources().getDisplayMetrics().density;
		m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inDither = false;
		// The screen size class picks the caption size in onDraw: 14dp on large screens, 16dp on
		// xlarge screens and 10dp otherwise.
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
			     Configuration.SCREENLAYOUT_SIZE_LARGE)) {
			m_IsLarge = true;
		}
		if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
			     Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			m_IsXlarge = true;
		}
		m_Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.time_indicator, opts);
	}
	
	private float convertPixelsToDp(float px, Context context){
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    float dp = px / (metrics.densityDpi / 160f);
	    return dp;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		m_Width = w;
		m_Height = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Example: a width of 1300 px gives startX = 100 and progressAreaWidth = (1300 - 200) / 11
		// = 100 px per UV unit. A reading of 5.5 then draws the bar from x = 100 to x = 650.
		float startX = (m_Width / 13);
		float startY = 10 * m_Density;
		float progressY = 12 * m_Density;
		float progressAreaWidth = (m_Width - 2 * startX) / 11; // UV Index scale
																// is
																// 1-11
		float progressYHeight = 2 * m_Density;
		float squareWidth = 8 * m_Density;

		m_Paint.setColor(m_Context.getResources().getColor(R.color.colorDorsalor));
		float textSize = 10 * m_Density;
		if (m_IsLarge) textSize = 14 * m_Density;
		else if(m_IsXlarge) textSize = 16 * m_Density;
		m_Paint.setTextSize(textSize);
		m_Paint.setStrokeWidth(2 * m_Density);
		String textToDraw = "";
		// %.1f follows the default locale, which may produce "5,5"; the replace keeps the caption
		// as "5.5".
		textToDraw = "Measured: " + String.format("%.1f", m_UVValue) + " UVI";
		textToDraw = textToDraw.replace(",",".");
		if (m_State==0) canvas.drawText("", startX, startY, m_Paint);
		else if (m_State==1) canvas.drawText("Trying to connect", startX, startY, m_Paint);
		else if (m_State==3) canvas.drawText("", startX, startY, m_Paint);
		else {
			// Readings above 11 stop at the right end of the scale. The clamp is stored back in
			// the field, while the caption text was built before it.
			if (m_UVValue > 11) m_UVValue = 11;
			float valueX = progressAreaWidth * (float)m_UVValue; 
			canvas.drawText(textToDraw, startX, startY, m_Paint);
			canvas.drawRect(startX, progressY, startX + valueX, progressY + progressYHeight, m_Paint);
			// The x expression reduces to startX + valueX - squareWidth/2, which centres the
			// square marker on the bar end. At density 2 with the example above, that gives 650 -
			// 8 = 642.
			drawBitmap(canvas, m_Bitmap, startX + startX + valueX - squareWidth/2 - startX, progressY, squareWidth, squareWidth);
		}
	}
	
	private void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y, float width, float height) {
		// The whole source bitmap is scaled into the square destination rectangle.
		Rect src = new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
		RectF dst = new RectF(x,y,x+width,y+height);
		canvas.drawBitmap(bitmap, src, dst, m_Paint);
	}
}
