/*
 * A popup listing the dates that have UV data so one can be picked, with OK and Cancel buttons.
 * init inflates the layout, asks UvRepository for the dates through getAvailableDates, and reads
 * the last chosen date from shared preferences, defaulting to today, so a DatesAdapter can mark
 * it. reloadAdapterItemsItems repeats that lookup on the existing adapter. getSelectedDate returns
 * whatever date the adapter currently holds as CurrentDate.
 */
package com.dallero.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.adapters.DatesAdapter;
import com.dallero.data.repository.UvRepository;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.util.ArrayList;

public class PopupDateView extends RelativeLayout 
{
	private Button         m_ButtonOK ;
	private Button         m_ButtonCancel ;
	private ListView       m_DatesListView ;
	private DatesAdapter   m_Adapter ;
	
	private RelativeLayout m_Layout   ;
	
	/**
	 * Forced to false, so getAvailableDates queries the repository even when a layout editor draws
	 * the view.
	 */
	@Override
	public boolean isInEditMode() { return false ; }
	
	private void init(Context contex) 
	{
        if (m_Layout == null)
        	m_Layout = (RelativeLayout) LayoutInflater.from(contex).inflate(R.layout.view_popup_date, this, true) ;
    	
    	m_Layout.setOnTouchListener(new OnTouchListener() 
    	{
			
			@Override
			public boolean onTouch(View view, MotionEvent event) 
			{
				return true ;
			}
		}) ;

    	ArrayList<String> items = getAvailableDates();
    	UtilsSharedPreferences utilsSharedPreferences = new UtilsSharedPreferences(contex);
        // Uses the same preference key and default as reloadAdapterItemsItems, so a fresh popup
        // and a reloaded one start on the same date.
        String itemSelected = utilsSharedPreferences.getString(GlobalConstants.PREF_KEY_DAY_TYPE, Utils.getCurrentDate());
        
        m_ButtonCancel = (Button) m_Layout.findViewById(R.id.button_cancel) ;
        m_ButtonOK     = (Button) m_Layout.findViewById(R.id.button_ok) ;
       
    	m_DatesListView = (ListView) m_Layout.findViewById(R.id.listOfDate);
    	m_Adapter  = new DatesAdapter(contex, items, itemSelected);
    	m_DatesListView.setAdapter(m_Adapter);
    }
    
	public PopupDateView(Context context) 
	{
        super(context);

        init(context) ;
    }
    
    public void reloadAdapterItemsItems()
    {
    	// The adapter is cleared and refilled in place rather than replaced, so the ListView keeps
    	// the same adapter object.
    	m_Adapter.clear();
		ArrayList<String> availableDates = getAvailableDates();
        m_Adapter.addAll(availableDates);
        
        UtilsSharedPreferences utilsSharedPreferences = new UtilsSharedPreferences(getContext());
        // Set after the items are added, so the marked date comes from the current preferences;
        // when no date is stored, the current date is used.
        m_Adapter.CurrentDate = utilsSharedPreferences.getString(GlobalConstants.PREF_KEY_DAY_TYPE, Utils.getCurrentDate());
    }
    
	public PopupDateView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		init(context) ;
	}
	
	public PopupDateView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        init(context) ;
    }
	
	public String getSelectedDate() 
	{
        return m_Adapter.CurrentDate;
    }
	
    public void setOnCancelClickListener(OnClickListener listener)
    {
    	m_ButtonCancel.setOnClickListener(listener) ;
    }
    
    public void setOnOKClickListener(OnClickListener listener)
    {
    	m_ButtonOK.setOnClickListener(listener) ;
    }
    
    private ArrayList<String> getAvailableDates() {

        ArrayList<String> availableDates = new ArrayList<String>();

        // isInEditMode is overridden to return false, so this branch always runs and the result is
        // the repository's list.
        if (!isInEditMode()) {
            UvRepository uvRepository = new UvRepository(getContext());
            availableDates = uvRepository.getAllAvailableUvDates();
        }

        return availableDates;
    }	
}
