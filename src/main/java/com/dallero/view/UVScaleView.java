/*
 * Draws a horizontal strip of 13 equal cells: a gray "UV" header followed by cells labeled <1, 1
 * to 10 and 11+, each filled with the color Utils.getUVColor returns for that step. onSizeChanged
 * records the size and onDraw lays out the cells from it. The text size depends on the screen size
 * class, which init reads once.
 */
package com.dallero.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dallero.utils.Utils;

/**
* 
*	Displays the range of UV index values, colored by severity
*
*/
public class UVScaleView extends View {

	private Context m_Context;
	private float m_Density;
	private Paint m_Paint;
	private float m_Width = 0;
	private float m_Height = 0;
	private boolean m_IsLarge = false;
	private boolean m_IsXlarge = false;


	public UVScaleView(Context context) {
		super(context);
		init(context);
	}

	public UVScaleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UVScaleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		m_Context = context;
		m_Density = m_Context.getResources().getDisplayMetrics().density;
		m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The masked comparison picks a single size bucket, so at most one of the two flags is
		// set.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			m_IsLarge = true;
		}
		 
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			m_IsXlarge = true;
		}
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
		
    	// draw values from <1 to 11+ and color them for UV severity
		//  | UV| <1 | 1 | 2 | .. | 11+|
		float singleIndicatorWidth = (float)m_Width / 13;
		float sm_Density = 10.0f;
		 
		// Text is 10 dp, 12 dp on large screens and 14 dp on extra-large ones, converted to pixels
		// with the display density.
		if (m_IsLarge)
			sm_Density = 12.f;
		else if (m_IsXlarge)
			sm_Density = 14.0f;
		
		float textSize = sm_Density * m_Density;		
		m_Paint.setTextSize(textSize);
		
		// The baseline sits half a text size below the middle, which roughly centers the glyphs
		// vertically.
		float centerHeight = (float)m_Height / 2 + textSize / 2;
		
		float startX =  0.0f;
		float startY = 0.0f;
		    	
    	m_Paint.setStrokeWidth(1.0f * m_Density); // border width
    	
    	// UVI is 0 for the header and then runs 0.5, 1.5 ... 11.5, so cell i (i ≥ 1) holds i - 0.5
    	// and takes the color from the middle of its step. The label is the truncated value, e.g.
    	// 3.5 shows 3, except 0.5 and 11.5, which show <1 and 11+.
    	double UVI = 0;
    	for (int i = 0; i < 13; i++) {
    		if (UVI == 0) {    		
        		m_Paint.setColor(Color.parseColor("#CECECE")); 
        		canvas.drawRect(startX, 0, startX + singleIndicatorWidth, startY + m_Height, m_Paint);
        		m_Paint.setColor(Color.WHITE);
    			String currentText = "UV";
    			canvas.drawText(currentText, startX + singleIndicatorWidth / 2 - m_Paint.measureText(currentText) / 2, centerHeight, m_Paint);	    			
        		// Only half a step here, so the following cells land on the half values.
        		UVI += 0.5;
        	} else {	
        		m_Paint.setColor(Utils.getUVColor(getContext(), UVI));
        		canvas.drawRect(startX, 0, startX + singleIndicatorWidth, startY + m_Height, m_Paint);
        		m_Paint.setColor(Color.WHITE);
        		
        		String currentText = "";
        		if (UVI == 0.5) 
        			currentText = "<1";
        		else if (UVI == 11.5)
        			currentText = "11+";
        		else
        			currentText = "" + (int)UVI;
        		canvas.drawText(currentText, startX + singleIndicatorWidth / 2 - m_Paint.measureText(currentText) / 2, centerHeight, m_Paint);	    			
        		
        		UVI += 1;
        	}
    		
    		startX += singleIndicatorWidth;
		}
	}
}
