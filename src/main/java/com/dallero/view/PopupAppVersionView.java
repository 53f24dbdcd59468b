/*
 * A popup with update and remind-me buttons, inflated from view_popup_app_version. It only wires
 * the layout; the actions come from listeners the caller sets. Its layout consumes every touch, so
 * taps on the popup do not reach the views underneath it.
 */
package com.dallero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorsalor.suncoach.R;

public class PopupAppVersionView extends RelativeLayout {

	private RelativeLayout m_Layout;
	private Button m_ButtonUpdate;
	private Button m_ButtonRemindMe;

	public PopupAppVersionView(Context context) {
		super(context);
		init(context);
	}

	public PopupAppVersionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PopupAppVersionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context){
		if (m_Layout==null) m_Layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.view_popup_app_version, this,true);
		// Returning true claims each touch event on the layout itself, whether or not the touch
		// hits a button.
		m_Layout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
		m_ButtonUpdate = (Button)m_Layout.findViewById(R.id.button_update);
		m_ButtonRemindMe = (Button)m_Layout.findViewById(R.id.button_remind);
	}
	
	/**
	 * Replaces any earlier click listener on the remind button. The update setter below works the
	 * same way.
	 */
	public void setOnRemindMeClickListener(OnClickListener onClickListener) {
		m_ButtonRemindMe.setOnClickListener(onClickListener);
	}
	
	public void setOnUpdateClickListener(OnClickListener onClickListener) {
		m_ButtonUpdate.setOnClickListener(onClickListener);
	}

}
