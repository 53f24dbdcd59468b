/*
 * A full-screen popup that shows a user's name and photo with No and Yes buttons and a toggle for
 * not asking again. Each constructor runs init, which inflates the layout, stops touches passing
 * through, looks up the child views and wires the toggle to flip m_DontAsk. setUser and setDontAsk
 * then fill the views through updateUser, so both rely on init having run first. Callers attach
 * their own handlers with the setOn...ClickListener methods and read the toggle back with
 * getDontAsk.
 */
package com.dallero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.UserData;

public class PopupBurnView extends RelativeLayout 
{
	/**
	 * Stays null until setUser is called; while it is null, updateUser leaves the name and photo
	 * views as the layout drew them.
	 */
	private UserData   m_User     = null ;
	private boolean    m_DontAsk  = false ;
	
	private RelativeLayout m_Layout       ;
	private DorsalorRadioButton  m_ButtonDontAsk ;
	private TextView       m_TextUserName ;
	private LinearLayout   m_LayoutCamera ;
	private Button         m_ButtonNo     ;
	private Button         m_ButtonYes    ;
	private ImageView      m_ImagePhotoBack ;
	private ImageView      m_ImagePhoto ;

	public boolean getDontAsk()
	{
		return m_DontAsk ;
	}

	private void init(Context contex) 
	{ 
    	if (m_Layout == null)
    		m_Layout = (RelativeLayout) LayoutInflater.from(contex).inflate(R.layout.view_popup_burn, this, true) ;
    	
    	// Returning true consumes each touch that reaches the popup background, so taps do not
    	// fall through to views behind the popup.
    	m_Layout.setOnTouchListener(new OnTouchListener() 
    	{
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true ;
			}
		}) ;

    	m_ButtonDontAsk = (DorsalorRadioButton) m_Layout.findViewById(R.id.button_dont_ask) ;
    	
    	m_ButtonDontAsk.setText(contex.getString(R.string.button_dont_ask)) ;
    	m_ButtonDontAsk.setUseWhite(true);
	
    	m_ButtonDontAsk.setIsOn(false) ;
    	
    	m_TextUserName = (TextView)m_Layout.findViewById(R.id.text_user_name) ;
    	
    	m_LayoutCamera = (LinearLayout)m_Layout.findViewById(R.id.layout_camera) ;
    	m_LayoutCamera.setVisibility(View.GONE); 
    	
    	m_ImagePhotoBack =(ImageView)m_Layout.findViewById(R.id.image_photo_back) ;
    	m_ImagePhotoBack.setVisibility(View.VISIBLE); 
    	m_ImagePhoto =(ImageView)m_Layout.findViewById(R.id.image_photo) ;
    
    	m_ButtonNo  = (Button) m_Layout.findViewById(R.id.button_no) ;
    	m_ButtonYes = (Button) m_Layout.findViewById(R.id.button_yes) ;
    	
    	m_ButtonDontAsk.setOnClickListener(new OnClickListener() 
        {
			
			@Override
			public void onClick(View view) 
			{
				// The flag and the toggle's drawn state are flipped together so getDontAsk matches
				// what the toggle shows.
				m_DontAsk = !m_DontAsk ;
				m_ButtonDontAsk.setIsOn(m_DontAsk) ;
			}
		}) ;
	}
	
	public void setUser(UserData user)
	{
		m_User = user ;

		updateUser() ;
	}
	
	public void setDontAsk(boolean dontAsk)
	{
		m_DontAsk = dontAsk ;		
		m_ButtonDontAsk.setIsOn(m_DontAsk) ;

		updateUser() ;
	}

	private void updateUser()
	{
		if (m_User != null)
		{
			m_TextUserName.setText(m_User.Name) ;
			
			// A stored photo path takes priority; without one, Gender 1 picks the male avatar and
			// any other value picks the female one.
			if (!m_User.Photo.equals(""))
				m_ImagePhoto.setImageBitmap(DorsalorApplication.getBitmapFromFile(m_User.Photo, 4)) ;
			else
				if (m_User.Gender == 1)
					m_ImagePhoto.setImageResource(R.drawable.avatar_male) ;
				else
					m_ImagePhoto.setImageResource(R.drawable.avatar_female) ;
		}		
	}
	
	public PopupBurnView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		init(context) ;
	}
	
	public PopupBurnView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        init(context) ;
    }

    public PopupBurnView(Context context) 
    {
        super(context);

        init(context) ;
    }
    
    public void setOnDontAskClickListener(OnClickListener listener)
    {
    	// Replaces the listener set in init, so after this call a click flips m_DontAsk only if
    	// the given listener does so itself.
    	m_ButtonDontAsk.setOnClickListener(listener) ;
    }
    
    public void setOnNoClickListener(OnClickListener listener)
    {
    	m_ButtonNo.setOnClickListener(listener) ;
    }
    
    public void setOnYesClickListener(OnClickListener listener)
    {
    	m_ButtonYes.setOnClickListener(listener) ;
    }
}
