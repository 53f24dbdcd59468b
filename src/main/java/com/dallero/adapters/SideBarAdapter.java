/*
 * Builds side bar rows for three groups of item type, each group with its own layout, so
 * convertView is ignored and a new row is inflated on every call. The user type shows the stored
 * photo, or an avatar picked by gender. The normal type uses a drawable resource as its icon. The
 * program, URL and video types decode their logo from a file path. Every layout gets the same
 * light typeface and the item text.
 */
package com.dallero.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.ui.SideBarItem;
import com.dallero.utils.Utils;

import java.util.ArrayList;

public class SideBarAdapter extends BaseAdapter {
	private ArrayList<SideBarItem> m_Items;
	private Context m_Context;
	
	public SideBarAdapter(Context p_Context, ArrayList<SideBarItem> p_Items) {
		m_Items = p_Items;
		m_Context = p_Context;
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
		SideBarItem item = m_Items.get(pos);
		RelativeLayout view = null;
		
		// Profile icon
		if (item.Type == SideBarItem.SIDE_BAR_ITEM_TYPE_USER) {
		    // Passing parent with attachToRoot false gives the row layout params from the list
		    // without adding it to the list.
		    view = (RelativeLayout)LayoutInflater.from(m_Context).inflate(R.layout.list_item_top, parent, false );
		    
		    ImageView pictureIcon = (ImageView) view.findViewById(R.id.image_picture_icon);
		    
		    // A non-empty Photo is used as a file path and loaded through getBitmapFromFile.
		    if (!item.Photo.equals("")) {
		    	pictureIcon.setImageBitmap(DorsalorApplication.getBitmapFromFile(item.Photo, 4));
		    } else {
		    	// gender 0 is female
		    	if (item.Gender == 0) {
			    	pictureIcon.setImageResource(R.drawable.avatar_female);
			    } else {
			    	pictureIcon.setImageResource(R.drawable.avatar_male);
			    }
		    }
		    
		} else if (item.Type == SideBarItem.SIDE_BAR_ITEM_TYPE_NORMAL) {
		    view = (RelativeLayout)LayoutInflater.from(m_Context).inflate(R.layout.list_item, parent, false );
		    
		    ImageView menuIcon = (ImageView) view.findViewById(R.id.image_menu);
		    menuIcon.setImageResource(item.Image);
		} else if (item.Type == SideBarItem.SIDE_BAR_ITEM_TYPE_PROGRAM || item.Type == SideBarItem.SIDE_BAR_ITEM_TYPE_URL || item.Type == SideBarItem.SIDE_BAR_ITEM_TYPE_VIDEO) {
		    view = (RelativeLayout)LayoutInflater.from(m_Context).inflate(R.layout.list_item, parent, false );
		    
		    ImageView menuIcon = (ImageView) view.findViewById(R.id.image_menu);
		    // MenuLogo is a file path, and when it cannot be decoded, decodeFile returns null,
		    // which leaves the icon empty.
		    menuIcon.setImageBitmap(BitmapFactory.decodeFile(item.MenuItemData.MenuLogo));
		}

    	// Type must match one of the branches above, or view is still null here, and each layout
    	// used must contain text_list_item.
    	TextView listItem = (TextView) view.findViewById(R.id.text_list_item);
    	listItem.setTypeface(Utils.getTypefaceLight(m_Context));
    	listItem.setText(item.Text);
    	
        return view;
	}
}
