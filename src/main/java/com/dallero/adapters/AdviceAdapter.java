/*
 * Turns a list of advice entries into rows, each holding one button that shows the entry's title.
 * Rows are reused through convertView, so each call sets the play icon, the button text and a new
 * click listener again. Type 0 opens PageActivity with the page id. Any other type opens the video
 * URL with an ACTION_VIEW intent typed video/mp4. Both clicks set the shared
 * DorsalorApplication.SwipeDirection to left before the next screen starts.
 */
package com.dallero.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.activities.PageActivity;
import com.dallero.activities.SunAdviceActivity;
import com.dallero.domain.entity.AdviceInfo;

import java.util.ArrayList;

public class AdviceAdapter extends BaseAdapter {

	private SunAdviceActivity m_Activity;
	private String m_ClassName;
	private Context m_Context;
	private Typeface m_TypefaceLatoRegular;
	private ArrayList<AdviceInfo> m_Items;

	public AdviceAdapter(SunAdviceActivity p_Activity, ArrayList<AdviceInfo> p_Items) {
		m_Activity = p_Activity;
		m_ClassName = m_Activity.getClass().getCanonicalName();
		m_Context = m_Activity.getBaseContext();
		m_Items = p_Items;
		// The typeface is read from the app assets once here, so getView does not reload the font
		// file for every row.
		m_TypefaceLatoRegular = Typeface.createFromAsset(m_Context.getAssets(), "fonts/Lato-Regular.ttf");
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
		// Every row reports id 0, so rows are told apart only by their position in m_Items.
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		final AdviceInfo advice = m_Items.get(pos);

		RelativeLayout layout = null;

		// A recycled row may have been a page row or a video row, so both branches below must set
		// every property they touch.
		if (convertView != null) {
			layout = (RelativeLayout) convertView;
		} else { 
			layout = (RelativeLayout) LayoutInflater.from(m_Context).inflate(R.layout.list_item_advice, null, false );
		}

		Button buttonAdvice = (Button) layout.findViewById(R.id.button_advice);
		ImageView imagePlay = (ImageView) layout.findViewById(R.id.image_play);
		buttonAdvice.setTypeface(m_TypefaceLatoRegular);

		// type 0 is a page, anything else a video
		if (advice.AdviceInfoType == 0) {
			imagePlay.setVisibility(View.GONE);
			buttonAdvice.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			buttonAdvice.setText(advice.PageData.Title);
			buttonAdvice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The swipe direction is stored on DorsalorApplication before the next screen is
					// started.
					DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
					
					Intent i = new Intent(v.getContext(), PageActivity.class);
					// Only the page id is passed on, as the PAGE_ID extra.
					i.putExtra("PAGE_ID", advice.PageData.PageId);
					m_Activity.startActivity(i);
				}
			});
		} else {
			imagePlay.setVisibility(View.VISIBLE);
			buttonAdvice.setText(advice.VideoData.Title);
			buttonAdvice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
					
					// For video entries VideoURL must be a full URI string, since it becomes the
					// intent data as it is.
					Uri uri = Uri.parse(advice.VideoData.VideoURL);
		        	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        	// setDataAndType sets the URI and the MIME type together, because setType on
		        	// its own would clear the data just set.
		        	intent.setDataAndType(uri, "video/mp4");
		        	m_Activity.startActivity(intent);
				}
			});
		}

		return layout;
	}
}
