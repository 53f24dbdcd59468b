/*
 * An information overlay that inflates view_info into itself, shows plain caller text and lets the
 * caller decide what its close button does. The layout consumes every touch, so taps on the panel
 * do not pass through to views behind it.
 */
package com.dallero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;

public class InfoView extends RelativeLayout {

	private RelativeLayout m_Layout;
	private TextView m_TextInfo;
	private Button m_ButtonClose;
	
	public InfoView(Context context) {
		super(context);
		init(context);
	}

	public InfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public InfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	private void init(Context context) {
		if (m_Layout==null) m_Layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.view_info,this,true);
		m_TextInfo = (TextView)m_Layout.findViewById(R.id.text_info_explained);
		m_ButtonClose = (Button)m_Layout.findViewById(R.id.button_close_info);
		// Returning true marks each touch event as handled by this layout, including touches on
		// empty areas of the panel.
		m_Layout.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return true;
			}
		});
	}
	
	public void setOnCloseClickListener(OnClickListener onClickListener) {
		m_ButtonClose.setOnClickListener(onClickListener);
	}

	public void setInformation(String information) {
		// Plain setText of a String, so any HTML tags appear literally, unlike in the bubble view.
		m_TextInfo.setText(information);
	}
}
