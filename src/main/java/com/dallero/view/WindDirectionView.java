/*
 * Inflates view_wind_direction into this layout, keeps its direction image, and turns that image
 * to a wind bearing on request.
 */
package com.dallero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorsalor.suncoach.R;

public class WindDirectionView extends LinearLayout {
	private ImageView m_ImageView_Wind_Direction;
	private LinearLayout m_Layout;

	public WindDirectionView(Context context) {
		super(context);
		init(context);
	}

	public WindDirectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public WindDirectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Sets the image rotation to the bearing in degrees, clockwise around its pivot, so 90 turns
	 * it a quarter turn. The image is looked up in init, which every constructor runs first.
	 */
	public void RotateViewAcordingToWindBearing(int iWindBearing) 
	{
		m_ImageView_Wind_Direction.setRotation(iWindBearing);
	}
	
	private void init(Context context) {		
		if (m_Layout == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			m_Layout = (LinearLayout)inflater.inflate(R.layout.view_wind_direction, this, true);
		}	
		
		m_ImageView_Wind_Direction = (ImageView)m_Layout.findViewById(R.id.ivWindDirection);
	}	
	
	
	
}
