/*
 * Serves pages from a fixed list of prebuilt layouts. Each layout's tag holds its image resource.
 * instantiateItem loads that image and attaches the layout to the pager. destroyItem clears the
 * image and detaches the layout, so only pages the pager holds keep an image in memory.
 */
package com.dallero.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dallero.utils.Utils;

import java.util.ArrayList;

// Adapter for pages
public class ViewPagerAdapter extends PagerAdapter {
	private Context m_Context;
	private ArrayList<RelativeLayout> m_Items;
	private String m_Language = "";

	public ViewPagerAdapter(Context p_Context, ArrayList<RelativeLayout> p_Items) {
		m_Context = p_Context;
		m_Items = p_Items;
	}

	@Override 
	public int getCount() { 
		return m_Items.size(); 
	} 

	// A page's view is the layout object itself
	@Override 
	public boolean isViewFromObject(View view, Object object) { 
		// Pages are the layouts themselves, so identity comparison is enough.
		return view == ((RelativeLayout) object); 
	}

	@Override 
	public Object instantiateItem(ViewGroup container, int position) { 

		RelativeLayout item = m_Items.get(position);
		
		// show image
		ImageView image = (ImageView) item.getChildAt(0);
		// Each page's first child must be an ImageView, and with no tag 0 is passed, which
		// setImageResource treats as no image.
		image.setImageResource(item.getTag() != null ? (int) item.getTag() : 0);
		
	    container.addView(item); //Add it to the ViewPager

	    return item; 
	}

	public void setLanguage(String p_Language) {
		m_Language = p_Language;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		RelativeLayout item = (RelativeLayout) object;
		ImageView icon = (ImageView) item.getChildAt(0);
        // Clearing the drawable lets its bitmap go while the page is off screen, and
        // instantiateItem sets it again.
        icon.setImageDrawable(null);
        Utils.log("Destroy " + position);
		// The same layout object is added again later, so it must be detached here or addView
		// would fail because the view already has a parent.
		container.removeView(item);
	}
}
