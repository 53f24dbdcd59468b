/*
 * A popup for choosing one of four reflection types (land, beach, sea or snow), with OK and Cancel
 * buttons. Tapping either the label or the image of an option calls setSelected, which stores the
 * type and reruns updateButtons to repaint every option. All options first go back to white text
 * and plain icons, and then the chosen one gets its "_on" icon and the light brand colour. The
 * caller wires OK and Cancel and reads the result with getReflectionType. The popup itself never
 * resets the choice.
 */
package com.dallero.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;

public class PopupAtView extends RelativeLayout {
	
	private RelativeLayout m_Layout;
	private TextView m_TextAtLand;
	private TextView m_TextAtBeach;
	private TextView m_TextAtWater;
	private TextView m_TextAtSnow;
	private ImageView m_ImageAtLand;
	private ImageView m_ImageAtBeach;
	private ImageView m_ImageAtWater;
	private ImageView m_ImageAtSnow;
	private Button m_ButtonOK;
	private Button m_ButtonCancel;
	/**
	 * The selection starts as land, and init ends with updateButtons, so land is highlighted
	 * before any tap.
	 */
	private int m_ReflectionType = GlobalConstants.REFLECTION_TYPE_LAND;
	
	public PopupAtView(Context context) {
		super(context);
		init(context);
	}

	public PopupAtView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PopupAtView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context){
		if (m_Layout==null) m_Layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.view_popup_at, this,true);
		// Returning true claims each touch on the popup, so the touch does not pass to views
		// behind it.
		m_Layout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		m_TextAtLand = (TextView)m_Layout.findViewById(R.id.text_at_land);
		m_TextAtBeach = (TextView)m_Layout.findViewById(R.id.text_at_beach);
		m_TextAtWater = (TextView)m_Layout.findViewById(R.id.text_at_water);
		m_TextAtSnow = (TextView)m_Layout.findViewById(R.id.text_at_snow);
		m_ImageAtLand = (ImageView)m_Layout.findViewById(R.id.img_at_land);
		m_ImageAtBeach = (ImageView)m_Layout.findViewById(R.id.img_at_beach);
		m_ImageAtWater = (ImageView)m_Layout.findViewById(R.id.img_at_water);
		m_ImageAtSnow = (ImageView)m_Layout.findViewById(R.id.img_at_snow);
		m_ButtonCancel = (Button)m_Layout.findViewById(R.id.button_cancel);
		m_ButtonOK = (Button)m_Layout.findViewById(R.id.button_ok);
		
		// The label and the image of each option map to the same type, so tapping either one
		// selects that option.
		m_TextAtLand.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setSelected(GlobalConstants.REFLECTION_TYPE_LAND);
			}
		});
		m_TextAtBeach.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setSelected(GlobalConstants.REFLECTION_TYPE_BEACH);
			}
		});
		m_TextAtWater.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setSelected(GlobalConstants.REFLECTION_TYPE_SEA);
			}
		});
		m_TextAtSnow.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setSelected(GlobalConstants.REFLECTION_TYPE_SNOW);
			}
		});
		m_ImageAtLand.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setSelected(GlobalConstants.REFLECTION_TYPE_LAND);
			}
		});
		m_ImageAtBeach.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setSelected(GlobalConstants.REFLECTION_TYPE_BEACH);
			}
		});
		m_ImageAtWater.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setSelected(GlobalConstants.REFLECTION_TYPE_SEA);
			}
		});
		m_ImageAtSnow.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				setSelected(GlobalConstants.REFLECTION_TYPE_SNOW);
			}
		});
		updateButtons();
	}
	
	/**
	 * Holds the last value given to setSelected, including a value outside the four types.
	 */
	public int getReflectionType() {
		return m_ReflectionType;
	}
	
	private void updateButtons() {
		m_ImageAtLand.setImageResource(R.drawable.popup_at_land);
		m_ImageAtBeach.setImageResource(R.drawable.popup_at_beach);
		m_ImageAtWater.setImageResource(R.drawable.popup_at_water);
		m_ImageAtSnow.setImageResource(R.drawable.popup_at_snow);
		// Set all to inactive
		m_ImageAtLand.setImageResource(R.drawable.popup_at_land);
		m_TextAtLand.setTextColor(Color.parseColor("#ffffff"));
		m_ImageAtBeach.setImageResource(R.drawable.popup_at_beach);
		m_TextAtBeach.setTextColor(Color.parseColor("#ffffff"));
		m_ImageAtWater.setImageResource(R.drawable.popup_at_water);
		m_TextAtWater.setTextColor(Color.parseColor("#ffffff"));
		m_ImageAtSnow.setImageResource(R.drawable.popup_at_snow);
		m_TextAtSnow.setTextColor(Color.parseColor("#ffffff"));
		// The chain matches at most one type. A value that matches none leaves every option
		// inactive.
		if (m_ReflectionType == GlobalConstants.REFLECTION_TYPE_LAND) {
			m_ImageAtLand.setImageResource(R.drawable.popup_at_land_on);
			m_TextAtLand.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDorsalorLight));
		} else if (m_ReflectionType == GlobalConstants.REFLECTION_TYPE_BEACH) {
			m_ImageAtBeach.setImageResource(R.drawable.popup_at_beach_on);
			m_TextAtBeach.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDorsalorLight));
		} else if (m_ReflectionType == GlobalConstants.REFLECTION_TYPE_SEA) {
			m_ImageAtWater.setImageResource(R.drawable.popup_at_water_on);
			m_TextAtWater.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDorsalorLight));
		} else if (m_ReflectionType == GlobalConstants.REFLECTION_TYPE_SNOW) {
			m_ImageAtSnow.setImageResource(R.drawable.popup_at_snow_on);
			m_TextAtSnow.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDorsalorLight));
		}	
	}
	
	/**
	 * An overload of View.setSelected(boolean), not an override. A boolean argument reaches the
	 * framework method and leaves the reflection type unchanged.
	 */
	public void setSelected(int reflectionType) {
		m_ReflectionType = reflectionType;
		updateButtons();
	}
	
	/**
	 * Replaces any earlier listener on Cancel. The OK setter below works the same way.
	 */
	public void setOnCancelClickListener(OnClickListener onClickListener) {
		m_ButtonCancel.setOnClickListener(onClickListener);
	}
	
	public void setOnOKClickListener(OnClickListener onClickListener) {
		m_ButtonOK.setOnClickListener(onClickListener);
	}

}
