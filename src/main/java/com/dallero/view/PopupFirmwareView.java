/*
 * A popup offering a firmware update with Update and Remind me buttons, built the same way as the
 * error variant but from its own layout. init inflates view_popup_firmware into this view, stops
 * touches reaching what lies beneath, and finds both buttons by id. Callers attach behaviour
 * afterwards with setOnUpdateClickListener and setOnRemindMeClickListener.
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

public class PopupFirmwareView extends RelativeLayout 
{
	private Button         m_ButtonUpdate ;
    private Button         m_ButtonRemindMe ;
    private RelativeLayout m_Layout   ;

	private void init(Context contex) 
	{
        if (m_Layout == null)
        	m_Layout = (RelativeLayout) LayoutInflater.from(contex).inflate(R.layout.view_popup_firmware, this, true) ;
    	
    	m_Layout.setOnTouchListener(new OnTouchListener() 
    	{
			
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				return true ;
			}
		}) ;

        // Both ids must exist in the layout; if one is missing, findViewById leaves the field null
        // and the matching setter then fails with a NullPointerException.
        m_ButtonUpdate    = (Button) m_Layout.findViewById(R.id.button_update) ;
    	m_ButtonRemindMe  = (Button) m_Layout.findViewById(R.id.button_remind) ;
    }
    
	public PopupFirmwareView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		init(context) ;
	}
	
	public PopupFirmwareView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        init(context) ;
    }

    public PopupFirmwareView(Context context) 
    {
        super(context);

        init(context) ;
    }
    
    public void setOnRemindMeClickListener(OnClickListener listener)
    {
    	m_ButtonRemindMe.setOnClickListener(listener) ;
    }
    
    public void setOnUpdateClickListener(OnClickListener listener)
    {
    	m_ButtonUpdate.setOnClickListener(listener) ;
    }
}
