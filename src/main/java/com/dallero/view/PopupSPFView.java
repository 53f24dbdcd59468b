/*
 * A popup that lists SPF choices in a grid, with OK and Cancel, and toggles each item's Selected
 * flag on tap. The grid's adapter is built in init over m_Items, which setSPFs refills in place
 * before calling notifyDataSetChanged; each tap changes the flags and notifies the adapter again
 * so the grid redraws. In multi mode the item at position 0 acts as No SPF, and the other items
 * use OriginalSelected to keep their choice while it is on. getSelected turns the flags into a
 * list of Values.
 */
package com.dallero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.adapters.SPFAdapter;
import com.dallero.data.entity.uv.SPF;

import java.util.ArrayList;

public class PopupSPFView extends RelativeLayout 
{
	/**
	 * This exact list object is handed to the adapter in init, so setSPFs refills it rather than
	 * assigning a new list.
	 */
	private ArrayList<SPF> m_Items = new ArrayList<SPF>() ;
	
	private SPFAdapter     m_Adapter ;
	private boolean        m_SignleMode = false ;
	
	private Button         m_ButtonOK ;
	private Button         m_ButtonCancel ;
	private GridView       m_GridSPF ;
	
	private RelativeLayout m_Layout ;
	private TextView       m_TextTitle ;
	
	public void setSignleMode(boolean isSignleMode)
	{
		m_SignleMode = isSignleMode ;
		m_TextTitle.setText(getContext().getString(R.string.spf_popup_text_select_spf)) ;
	}
	
	public void setTitle(String title)
	{
    	m_TextTitle.setText(title) ;
	}
	
	private void init(Context contex) 
	{
        if (m_Layout == null)
        	m_Layout = (RelativeLayout) LayoutInflater.from(contex).inflate(R.layout.view_popup_spf, this, true) ;
    	
    	m_Layout.setOnTouchListener(new OnTouchListener() 
    	{
			
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				return true ;
			}
		}) ;

    	m_TextTitle = (TextView) m_Layout.findViewById(R.id.text_popup_title) ;
        
        m_GridSPF = (GridView) m_Layout.findViewById(R.id.grid_spf) ;
        m_Adapter = new SPFAdapter(contex, m_Items) ;
        m_GridSPF.setAdapter(m_Adapter) ;
        
        m_ButtonCancel = (Button) m_Layout.findViewById(R.id.button_cancel) ;
    	m_ButtonOK     = (Button) m_Layout.findViewById(R.id.button_ok) ;
    	
    	String title = contex.getString(R.string.spf_popup_text_recommend) ;
        title = title.replace("X", contex.getString(R.string.app_name)) ;
        m_TextTitle.setText(title) ;
        
    	m_GridSPF.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				SPF spf = m_Items.get(position) ;
				
				// Single mode treats every position the same, including 0, and leaves only the
				// tapped item selected.
				if (m_SignleMode)
				{
					for (SPF itemSPF:m_Items)
						itemSPF.Selected = false ;
					spf.Selected = true ;
				}
				else
				{
					
					// Example with items [No SPF, 15, 30] and 15 selected: tapping 0 saves true
					// into 15's OriginalSelected and clears it; tapping 0 again restores 15 and
					// clears No SPF.
					if (position == 0)
					{
						// No SPF Button clicked
						if (spf.Selected)
						{
							boolean first = true ;
							for (SPF itemSPF:m_Items)
							{
								if (!first) 
								{
									itemSPF.Selected = itemSPF.OriginalSelected ;						
								}
								first = false ;
							}
							
							spf.Selected = false ;
						} 
						else
						{
							spf.Selected = true ;
							
							boolean first = true ;
							for (SPF itemSPF:m_Items)
							{
								if (!first) 
								{
									itemSPF.OriginalSelected = itemSPF.Selected ;						
									itemSPF.Selected = false ;
								}
								first = false ;
							}
						}
					}
					else 
					{
						// The new state is computed before the restore below, which could
						// overwrite this item's flag; for example, with No SPF on, tapping 30
						// restores 15 from OriginalSelected, turns 30 on and clears No SPF.
						boolean selected = !spf.Selected ;
						
						if (m_Items.get(0).Selected)
							for (SPF itemSPF:m_Items)
								itemSPF.Selected = itemSPF.OriginalSelected ;
						
						spf.Selected = selected ;
						
						// Needed because the restore loop above also copies item 0's
						// OriginalSelected back into its Selected flag.
						m_Items.get(0).Selected = false ;
					}
				}		
				m_Adapter.notifyDataSetChanged() ;

			}
		}) ;
    }
	
	public ArrayList<Integer> getSelected()
    {
    	ArrayList<Integer> list = new ArrayList<Integer>() ;
    	
    	// Item 0 is included, so while No SPF is selected its Value appears in the result as well.
    	for (SPF spf:m_Items)
			if (spf.Selected)
				list.add(spf.Value) ;
    	
    	return list ;
    }
	
    public void setSPFs(ArrayList<SPF> spfList)
    {
    	m_Items.clear() ;
    	
    	for (SPF spf:spfList)
    		m_Items.add(spf) ;
    	
    	m_Adapter.notifyDataSetChanged() ;
    }

    public PopupSPFView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		init(context) ;
	}
	
	public PopupSPFView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        init(context) ;
    }

    public PopupSPFView(Context context) 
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
