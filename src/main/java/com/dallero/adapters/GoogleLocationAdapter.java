/*
 * Shows location suggestions as rows that display each entry's Address text. A position at or past
 * the end of the list gets an empty layout.
 */
package com.dallero.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.data.entity.location.GoogleLocation;

import java.util.ArrayList;

public class GoogleLocationAdapter extends BaseAdapter {

	private ArrayList<GoogleLocation> m_Items;
	private Context m_Context;
	
	public GoogleLocationAdapter(Context p_Context, ArrayList<GoogleLocation> p_Items) {
		m_Context = p_Context;
		m_Items = p_Items;
	}

	@Override
	public int getCount() {
		return m_Items.size();
	}

	@Override
	public Object getItem(int pos) {
		return m_Items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {	
		RelativeLayout layout = null;
		
		// Guards positions at or past the end, e.g. pos 3 with three items, by returning a bare
		// layout instead of reading the list.
		if (pos >= m_Items.size()) {
		    layout = new RelativeLayout(m_Context);
		} else {
			final GoogleLocation feature = m_Items.get(pos);
			
			if (convertView != null) {
				layout = (RelativeLayout) convertView;
			} else { 
		    	// With a null root the inflater returns the inflated row itself, so attachToRoot
		    	// has no effect here.
		    	layout = (RelativeLayout) LayoutInflater.from(m_Context).inflate(R.layout.list_item_suggestion, null, true);
		    }
		    
		    TextView fieldName = (TextView)layout.findViewById(R.id.text_feature_name);
			
			// A null entry or Address leaves the text that a recycled row already held.
			if (feature != null && feature.Address != null) {
				fieldName.setText(feature.Address);
			}
		}

		return layout;
	}
}
