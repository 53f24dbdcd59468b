/*
 * Renders SPF choices as tiles, with colours and backgrounds picked from each entry's Selected
 * flag. Position 0 is always drawn as a "No SPF" tile, whatever its Value. Every other position
 * shows its Value.
 */
package com.dallero.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.data.entity.uv.SPF;

import java.util.ArrayList;

public class SPFAdapter extends BaseAdapter {

	private ArrayList<SPF> m_Items;
	private Context m_Context;
	
	public SPFAdapter(Context p_Context, ArrayList<SPF> p_Items) {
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

		final SPF spf = m_Items.get(pos);

		if (convertView == null) {
			layout = (RelativeLayout) LayoutInflater.from(m_Context).inflate(R.layout.list_item_spf, null, false);
		} else {
			layout = (RelativeLayout) convertView;
		}

		TextView textSPF = (TextView) layout.findViewById(R.id.text_spf);

		// Text, size, padding and background are all reset in both branches, because a recycled
		// row may have been the other kind of tile.
		if (pos == 0) {
			// The newline puts "No" and "SPF" on two lines.
			textSPF.setText("No\nSPF");
			textSPF.setTextSize(24);
			textSPF.setBackgroundResource(R.drawable.popup_blank);

			if (spf.Selected) {
				textSPF.setTextColor(ContextCompat.getColor(m_Context, R.color.colorDorsalor));
			} else {
				textSPF.setTextColor(m_Context.getResources().getColor(R.color.colorSPFNOText));
			}

			textSPF.setPadding(0, 0, 0, 0);
		} else {
			textSPF.setText(spf.Value + "");

			// The padding is given in dp and scaled by screen density, e.g. at density 2.0 the
			// right padding becomes 4 px and the bottom padding 52 px.
			textSPF.setPadding(0, 0, (int)(2 * m_Context.getResources().getDisplayMetrics().density), (int)(26 * m_Context.getResources().getDisplayMetrics().density));
			textSPF.setTextSize(12);

			if (spf.Selected) {
				textSPF.setTextColor(m_Context.getResources().getColor(R.color.colorSPFTextSelected));
				textSPF.setBackgroundResource(R.drawable.popup_spf_on);
			} else {
				textSPF.setTextColor(m_Context.getResources().getColor(R.color.colorSPFText));
				textSPF.setBackgroundResource(R.drawable.popup_spf);
			}
		}
		
		return layout;
	}

}
