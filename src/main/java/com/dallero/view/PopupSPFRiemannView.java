/*
 * A popup for picking sun protection factors from four fixed images for 15, 20, 30 and 50, plus a
 * No SPF button, with OK and Cancel. setSPFs must run before any image is tapped: it loads the SPF
 * items, whose Selected flags the popup changes directly, and the no-SPF state, then redraws.
 * Image taps go through selectProduct and the No SPF button through its own handler; both update
 * the flags and m_NoSPF and then call updateImages, which repaints from those flags. Single mode
 * allows one choice at a time; otherwise several can be on, and No SPF sets the choice aside in
 * OriginalSelected. Callers read the result with getSelected and getNoSPFSelected.
 */
package com.dallero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.data.entity.uv.SPF;

import java.util.ArrayList;

public class PopupSPFRiemannView extends RelativeLayout 
{
	/**
	 * Holds the same SPF objects the caller passed to setSPFs, so changing Selected here also
	 * changes the caller's items.
	 */
	private ArrayList<SPF> m_Items = new ArrayList<SPF>() ;
	/**
	 * True while No SPF is chosen; updateImages then draws the button filled and highlights no
	 * image, whatever the Selected flags say.
	 */
	private boolean        m_NoSPF = false ;
	private boolean        m_SignleMode = false ;
	
	private Button         m_ButtonOK ;
	private Button         m_ButtonCancel ;
	private Button         m_ButtonNoSPF ;
	private ImageView      m_ImageSPF15 ;
	private ImageView      m_ImageSPF20 ;
	private ImageView      m_ImageSPF30 ;
	private ImageView      m_ImageSPF50 ;
	
	private RelativeLayout m_Layout ;
	private TextView       m_TextTitle ;
	
	private void init(Context contex) 
	{
        if (m_Layout == null)
            m_Layout = (RelativeLayout) LayoutInflater.from(contex).inflate(R.layout.view_popup_spf_riemann, this, true) ;
    	
    	m_Layout.setOnTouchListener(new OnTouchListener() 
    	{
			
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				return true ;
			}
		}) ;

    	m_TextTitle = (TextView) m_Layout.findViewById(R.id.text_popup_title) ;
    	m_ImageSPF15 = (ImageView) m_Layout.findViewById(R.id.image_spf_15) ;
    	m_ImageSPF20 = (ImageView) m_Layout.findViewById(R.id.image_spf_20) ;
    	m_ImageSPF30 = (ImageView) m_Layout.findViewById(R.id.image_spf_30) ;
    	m_ImageSPF50 = (ImageView) m_Layout.findViewById(R.id.image_spf_50) ;
        
        m_ButtonCancel = (Button) m_Layout.findViewById(R.id.button_cancel) ;
    	m_ButtonOK     = (Button) m_Layout.findViewById(R.id.button_ok) ;
    	m_ButtonNoSPF  = (Button) m_Layout.findViewById(R.id.button_no_spf) ;
    	
    	String title = contex.getString(R.string.spf_popup_text_recommend) ;
        // String.replace swaps every capital X in the text for the app name, so any other X in the
        // resource text would be replaced too.
        title = title.replace("X", contex.getString(R.string.app_name)) ;
        m_TextTitle.setText(title) ;
        
        // The four images map to list positions 0 to 3, so m_Items needs at least four entries
        // before a tap, or get throws IndexOutOfBoundsException.
        m_ImageSPF15.setOnClickListener(new OnClickListener() 
    	{
			
			@Override
			public void onClick(View view) 
			{
				selectProduct(0) ;
			}
		}) ;
         
    	m_ImageSPF20.setOnClickListener(new OnClickListener() 
    	{
			
			@Override
			public void onClick(View view) 
			{
				selectProduct(1) ;
			}
		}) ;
        
    	m_ImageSPF30.setOnClickListener(new OnClickListener() 
    	{
			
			@Override
			public void onClick(View view) 
			{
				selectProduct(2) ;
			}
		}) ;
        
    	m_ImageSPF50.setOnClickListener(new OnClickListener() 
    	{
			
			@Override
			public void onClick(View view) 
			{
				selectProduct(3) ;
			}
		}) ;
        
    	m_ButtonNoSPF.setOnClickListener(new OnClickListener() 
    	{
			
			@Override
			public void onClick(View view) 
			{
				// Single mode just clears every item and turns No SPF on, without saving anything
				// into OriginalSelected.
				if (m_SignleMode)
				{
					m_NoSPF = true ;
					for (SPF spf:m_Items)
						spf.Selected = false ;
				}
					
				else
				{
					if (m_NoSPF)
					{
						// Restore the previous selection
						boolean first = false ;
						for (SPF spf:m_Items)
						{
							if (!first) spf.Selected = spf.OriginalSelected ;
							first = false ;
						}
						m_NoSPF = false ;
					}
					else
					{
						// Remember the current selection and clear it
						m_NoSPF = true ;
						boolean first = false ;
						for (SPF spf:m_Items)
						{
							if (!first)
							{
								spf.OriginalSelected = spf.Selected ;
								spf.Selected = false ;
							}
							first = false ;
						}
					}
				}
			
				updateImages() ;
			}
		}) ;
    }
    
    private void selectProduct(int pos)
    {
    	SPF spf = m_Items.get(pos) ;
    	
    	// In single mode the tapped item becomes the only one selected; for example, with 15
    	// selected, tapping the image at position 2 leaves only that item selected.
    	if (m_SignleMode)
    	{
    		for (SPF itemSPF:m_Items)
				itemSPF.Selected = false ;
    		spf.Selected = true ;
    	}
		else
		{
	    	// In multi mode the tap flips only this item; if No SPF was on, the other items get
	    	// back the choice saved in OriginalSelected.
	    	spf.Selected = !spf.Selected ;
	    	if (m_NoSPF)
	    		for (SPF itemSPF:m_Items)
	        	{
	    			if (itemSPF != spf) itemSPF.Selected = itemSPF.OriginalSelected ;
	        	}
		}
    	// Any product tap ends the No SPF state, so updateImages draws the button in its outline
    	// style again.
    	m_NoSPF = false ;
    	
    	updateImages() ;
    }
	
    public boolean getNoSPFSelected()
    {
    	return m_NoSPF ;
    }
	
    /**
     * Returns the Value of each selected item in list order, for example [15, 50], or an empty
     * list when nothing is selected.
     */
    public ArrayList<Integer> getSelected()
    {
    	ArrayList<Integer> selected = new ArrayList<Integer>() ;
    	
		for (SPF spf:m_Items)
		{
			if (spf.Selected)
				selected.add(spf.Value) ;			
		}
    	
    	return selected ;
    }
    
    /**
     * Repaints from scratch: all four images are first reset to the white circle and overlay, then
     * selected items are turned orange by matching Value rather than list position, so a selected
     * item whose Value is not 15, 20, 30 or 50 highlights no image.
     */
    private void updateImages()
    {
    	m_ImageSPF15.setBackgroundResource(R.drawable.circle_white) ;
    	m_ImageSPF15.setImageResource(R.drawable.spf_riemann_15_overlay) ;
    	m_ImageSPF20.setBackgroundResource(R.drawable.circle_white) ;
    	m_ImageSPF20.setImageResource(R.drawable.spf_riemann_20_overlay) ;
    	m_ImageSPF30.setBackgroundResource(R.drawable.circle_white) ;
    	m_ImageSPF30.setImageResource(R.drawable.spf_riemann_30_overlay) ;
    	m_ImageSPF50.setBackgroundResource(R.drawable.circle_white) ;
    	m_ImageSPF50.setImageResource(R.drawable.spf_riemann_50_overlay) ;
    	
    	if (m_NoSPF)
    	{
    		m_ButtonNoSPF.setBackgroundResource(R.drawable.button_white_filled);
    		m_ButtonNoSPF.setTextColor(getResources().getColorStateList (R.color.text_color_white_filled));
    	}
    	else
    	{
    		m_ButtonNoSPF.setBackgroundResource(R.drawable.button_white);
    		m_ButtonNoSPF.setTextColor(getResources().getColorStateList (R.color.text_color_white));
    		
    		for (SPF spf:m_Items)
    		{
    			if (spf.Value == 15) 
    				if (spf.Selected)
    				{
    		    		m_ImageSPF15.setBackgroundResource(R.drawable.circle_orange) ;
    		    		m_ImageSPF15.setImageResource(R.drawable.spf_riemann_15) ;
    				}
 
    			if (spf.Value == 20)
        			if (spf.Selected)
        			{
        	        	m_ImageSPF20.setBackgroundResource(R.drawable.circle_orange) ;
        	        	m_ImageSPF20.setImageResource(R.drawable.spf_riemann_20) ;
        			}
    			
    			if (spf.Value == 30)
        			if (spf.Selected)
        			{
        	        	m_ImageSPF30.setBackgroundResource(R.drawable.circle_orange) ;
        	        	m_ImageSPF30.setImageResource(R.drawable.spf_riemann_30) ;
        			}
    			
    			if (spf.Value == 50)
        			if (spf.Selected)
        			{
        	        	m_ImageSPF50.setBackgroundResource(R.drawable.circle_orange) ;
        	        	m_ImageSPF50.setImageResource(R.drawable.spf_riemann_50) ;
        			}    			
    		}
    	}
    }
	
	/**
	 * Replaces the recommendation title set in init with the select-SPF text; the mode only
	 * affects later taps, so set it before the popup is used.
	 */
	public void setSignleMode(boolean isSignleMode)
	{
		m_SignleMode = isSignleMode ;
		m_TextTitle.setText(getContext().getString(R.string.spf_popup_text_select_spf)) ;
	}
	
    public void setSPFs(ArrayList<SPF> spfList, boolean isNoSPFSelected)
    {
    	// Set before updateImages so the first draw already reflects it; passing true draws the
    	// button filled and leaves all four images white.
    	m_NoSPF = isNoSPFSelected ;
    	
    	m_Items.clear() ;
    	
    	for (SPF spf:spfList)
    		m_Items.add(spf) ;
    	
    	updateImages() ;
    }
    
	public PopupSPFRiemannView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		init(context) ;
	}
	
	public PopupSPFRiemannView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        init(context) ;
    }

    public PopupSPFRiemannView(Context context) 
    {
        super(context);
        
        init(context) ;
    }
    
    public void setOnCancelClickListener(OnClickListener listener)
    {
    	m_ButtonCancel.setOnClickListener(listener) ;
    }
    
    public void setOnOKClickListener(OnClickListener listener)
    {
    	m_ButtonOK.setOnClickListener(listener) ;
    }
}
