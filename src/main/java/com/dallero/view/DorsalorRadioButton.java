/*
 * Wraps an inflated layout holding an icon and a text label, and switches both between an on look
 * and one of two off looks. The off look is chosen by a flag that is read when setIsOn runs, so
 * the flag must be set before that call.
 */
package com.dallero.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;

public class DorsalorRadioButton extends RelativeLayout {

	private RelativeLayout m_Layout;
	private ImageView m_Image;
	private TextView m_Text;
	private boolean m_IsOn;
	private boolean m_UseWhite;
	
	public DorsalorRadioButton(Context context) {
		super(context);

		init(context);
	}
	
	public DorsalorRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}
	
	public DorsalorRadioButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    
	    init(context);
	}
	
	/**
	 * Setting the flag repaints nothing by itself. It only takes effect on the next setIsOn(false)
	 * call.
	 */
	public void setUseWhite(boolean white) {
		m_UseWhite = white;
	}
	
	/**
	 * The on look ignores the white flag and always uses the light colour with the on icon.
	 */
	public void setIsOn(boolean isOn) {
		m_IsOn = isOn;
		if(isOn) {
			m_Text.setTextColor(ContextCompat.getColor(getContext(), R.color.colorDorsalorLight));
	        m_Image.setImageResource(R.drawable.btn_on);
		} else {
			if(m_UseWhite) {
				m_Text.setTextColor(Color.parseColor("#ffffff"));
				m_Image.setImageResource(R.drawable.btn_off_white);
			} else {
				m_Text.setTextColor(Color.parseColor("#7C7C7C"));
				m_Image.setImageResource(R.drawable.btn_off);	
			}
		}
	}
	
	public void setTypeface(Typeface type) {
		m_Text.setTypeface(type);
	}
	
	public void setText(String text) {
		m_Text.setText(text);
	}
	
	/**
	 * With attachToRoot true, inflate returns this view itself, so m_Layout refers to this and the
	 * lookups search its attached children. The null check stops a second call from inflating the
	 * layout again.
	 */
	private void init(Context context) {
	    if (m_Layout == null) { 
	        m_Layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.view_button, this, true); 
	    } 

	    m_Image = (ImageView) m_Layout.findViewById(R.id.image_icon);
	    m_Text = (TextView) m_Layout.findViewById(R.id.text_button);

	}

}
