/*
 * Forces an image view to a square measurement, choosing the side length from an estimate of the
 * screen's diagonal in inches.
 */
package com.dallero.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
	// ***********************************************
	// Constructor
	// ***********************************************

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int p_WidthMeasureSpec, int p_HeightMeasureSpec) {
	    int l_Width;
	    int l_Height;

		// The parent measure runs first, so the measured width and height hold its result to be
		// squared.
		super.onMeasure(p_WidthMeasureSpec, p_HeightMeasureSpec);
		
		// Get screen format
		Resources l_Resources = getResources();
		DisplayMetrics l_Metrics = l_Resources.getDisplayMetrics();
		// Inches are estimated from the density value rather than the real dpi. At density 2, a
		// 720 x 1280 pixel screen counts as 2.25 x 4 inches with a 4.59 inch diagonal, so the
		// longer side is used.
		double l_XDPI = l_Metrics.density * 160.0f;
		double l_YDPI = l_Metrics.density * 160.0f;
		double l_XInch = (l_Metrics.widthPixels) / l_XDPI;
		double l_YInch = (l_Metrics.heightPixels) / l_YDPI;
		double l_Diagonal = Math.sqrt(Math.pow(l_XInch, 2) + Math.pow(l_YInch, 2));

		l_Width = getMeasuredWidth();
		l_Height = getMeasuredHeight();
		
		// Square view: on larger screens use the longer side, otherwise the shorter one
		if(l_Diagonal >= 4.5) {
			int l_BiggestSide = l_Width > l_Height ? l_Width : l_Height;
			
			setMeasuredDimension(l_BiggestSide, l_BiggestSide);
		} else {
			int l_SmallestSide = l_Width < l_Height ? l_Width : l_Height;
			setMeasuredDimension(l_SmallestSide, l_SmallestSide);
		}
	}
}
