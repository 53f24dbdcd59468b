/*
 * A blocking popup for a firmware error that offers Update and Remind me buttons. Each constructor
 * runs init, which inflates the layout into this view, swallows stray touches and looks up the two
 * buttons. The buttons do nothing until a caller supplies handlers through the two setter methods,
 * which can only be called after construction.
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

public class PopupFirmwareErrorView extends RelativeLayout 
{
	private Button         m_ButtonUpdate ;
    private Button         m_ButtonRemindMe ;
    private RelativeLayout m_Layout   ;

	private void init(Context contex) 
	{
        if (m_Layout == null)
        	m_Layout = (RelativeLayout) LayoutInflater.from(contex).inflate(R.layout.view_popup_firmware_error, this, true) ;
    	
    	// Consumes each touch the children leave unhandled, so nothing behind the popup reacts.
    	m_Layout.setOnTouchListener(new OnTouchListener() 
    	{
			
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				return true ;
			}
		}) ;

        m_ButtonUpdate    = (Button) m_Layout.findViewById(R.id.button_update) ;
    	m_ButtonRemindMe  = (Button) m_Layout.findViewById(R.id.button_remind) ;
    }
    
	public PopupFirmwareErrorView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		init(context) ;
	}
	
	public PopupFirmwareErrorView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        init(context) ;
    }

    public PopupFirmwareErrorView(Context context) 
    {
        super(context);

        init(context) ;
    }
    
    public void setOnRemindMeClickListener(OnClickListener listener)
    {
    	// Only one handler is kept per button, so a second call replaces the first.
    	m_ButtonRemindMe.setOnClickListener(listener) ;
    }
    
    public void setOnUpdateClickListener(OnClickListener listener)
    {
    	m_ButtonUpdate.setOnClickListener(listener) ;
    }
}
