/*
 * Turns a program's button definitions into list rows, reusing the advice row layout. A click
 * chooses its target from the ButtonType string. TYPE_PAGE opens PageActivity with ContentId as
 * the page id, and TYPE_VIDEO plays ContentId as a video URI. Any other type reads ContentId as
 * one of three screen names and opens that screen. A name that matches none of them shows a toast
 * instead.
 */
package com.dallero.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.activities.PageActivity;
import com.dallero.activities.PlanningActivity;
import com.dallero.activities.UvIndexActivity;
import com.dallero.activities.WeatherActivity;
import com.dallero.data.entity.program.ButtonData;

import java.util.ArrayList;

public class ButtonAdapter extends BaseAdapter {

	private Context m_Context;
	/**
	 * The constructor replaces this empty list with the caller's list.
	 */
	private ArrayList<ButtonData> m_Items = new ArrayList<ButtonData>();
	/**
	 * Holds only the row built by the most recent getView call, because each call overwrites it.
	 */
	private RelativeLayout m_Layout;
	private PageActivity m_Activity;

	public ButtonAdapter(PageActivity p_Activity, ArrayList<ButtonData> p_Items) {
		m_Activity = p_Activity;
		m_Context = m_Activity.getBaseContext();
		m_Items = p_Items;
	}

	@Override
	public int getCount() {
		return m_Items.size();
	}

	@Override
	public Object getItem(int position) {
		return m_Items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ButtonData buttonData = m_Items.get(position);

		if (convertView != null) {
			m_Layout = (RelativeLayout) convertView;
		} else {
			m_Layout = (RelativeLayout) LayoutInflater.from(m_Context).inflate(R.layout.list_item_advice, null, false);
		}

		Button button = (Button) m_Layout.findViewById(R.id.button_advice);
		button.setText(buttonData.ButtonText);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT; 
				
				// The comparison is case-sensitive, so a value such as "type_page" falls through
				// to the screen-name branch.
				if (buttonData.ButtonType.equals("TYPE_PAGE")) {
					Intent intent = new Intent(m_Context, PageActivity.class);
					intent.putExtra("PAGE_ID", buttonData.ContentId);
					m_Activity.startActivity(intent);
				} else if (buttonData.ButtonType.equals("TYPE_VIDEO")) {
					// For videos ContentId holds the URL itself rather than an id.
					Uri uri = Uri.parse(buttonData.ContentId);
		        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        	intent.setDataAndType(uri, "video/mp4");
					m_Activity.startActivity(intent);
				} else {
		        	Intent intent = null;
					
					if (buttonData.ContentId.equals("Planning")) {
			        	intent = new Intent(m_Context, PlanningActivity.class);
					} else if (buttonData.ContentId.equals("Weather")) {
			        	intent = new Intent(m_Context, WeatherActivity.class);
					} else if (buttonData.ContentId.equals("UVForecast")) {
			        	intent = new Intent(m_Context, UvIndexActivity.class);
					}
					
			        // intent is still null when ContentId names none of the three screens, e.g.
			        // "Settings" shows "Page Settings not defined".
			        if (intent == null) {
			        	// display custom toast
			        	m_Activity.showToast("Page " + buttonData.ContentId + " not defined", Toast.LENGTH_SHORT);
			        } else {
				        // The flag is passed on unchanged as the SHOW_BACK_BUTTON extra.
				        intent.putExtra("SHOW_BACK_BUTTON", buttonData.ShowBackButton);
				        
				        if (!buttonData.ShowBackButton) {
				            // With no back button, FLAG_ACTIVITY_CLEAR_TOP closes any activities
				            // above an existing instance of the target in the task, so the user
				            // cannot step back past it.
				            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        }
				        
				    	m_Activity.startActivity(intent);
			        }
				}
			}
		});

		return m_Layout;
	}
}
