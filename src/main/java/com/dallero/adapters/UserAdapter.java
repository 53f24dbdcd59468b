/*
 * Lists stored user profiles for editing. Only the first row shows the main marker. Each row shows
 * the user's photo, or an avatar picked by gender. Tapping a row calls showUser with its position.
 * Tapping delete compares the user's UUID with the account UUID kept in shared preferences. The
 * account owner gets the account deletion dialog, and any other user gets the user deletion
 * dialog.
 */
package com.dallero.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.activities.EditUsersActivity;
import com.dallero.data.entity.account.UserData;
import com.dallero.utils.UtilsSharedPreferences;

import java.util.ArrayList;

public class UserAdapter extends BaseAdapter {
	private EditUsersActivity m_Activity;
	private UtilsSharedPreferences m_Pref;
	private Context m_Context;
	private ArrayList<UserData> m_Items;
	
	public UserAdapter(EditUsersActivity p_Activity, Context p_Context, ArrayList<UserData> p_Items) {
		m_Activity = p_Activity;
		m_Context = p_Context;
		m_Items = p_Items;
		// The preferences helper is made once and read on each delete tap, so it sees the account
		// UUID as stored at tap time.
		m_Pref = new UtilsSharedPreferences(m_Context);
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
	public View getView(final int pos, View convertView, ViewGroup parent) {
	    RelativeLayout layout = null;

		final UserData user = m_Items.get(pos);
		
		if (convertView != null) {
			layout = (RelativeLayout) convertView;
		} else { 
		    layout = (RelativeLayout) LayoutInflater.from(m_Context).inflate(R.layout.list_item_user_edit, null, false);
		}

	    TextView fieldName = (TextView) layout.findViewById(R.id.text_name);
	    TextView fieldMain = (TextView) layout.findViewById(R.id.text_main);
	    ImageView imageDelete = (ImageView) layout.findViewById(R.id.image_delete);
	    ImageView imagePhoto = (ImageView) layout.findViewById(R.id.image_photo);
	    
	    // Visibility is set in both branches because rows are recycled.
	    if (pos == 0) {
	    	fieldMain.setVisibility(View.VISIBLE);
	    } else {
	    	// INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
	    	// shift.
	    	fieldMain.setVisibility(View.INVISIBLE);
	    }
	    
	    if (!user.Photo.equals("")) {
	    	imagePhoto.setImageBitmap(DorsalorApplication.getBitmapFromFile(user.Photo, 4));
	    } else {
	    	// gender 1 is male
	    	if (user.Gender == 1) {
		    	imagePhoto.setImageResource(R.drawable.avatar_male);
		    } else {
		    	imagePhoto.setImageResource(R.drawable.avatar_female);
		    }
	    }

	    fieldName.setText(user.Name);
	    
	    // A new listener is set on each bind so that a recycled row opens the user at its new
	    // position.
	    layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_Activity.showUser(pos);
			}
	    });
	    
	    imageDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the entry whose UserUuid equals the stored account UUID takes the account
				// deletion path.
				if (m_Pref.getString(GlobalConstants.PREF_KEY_ACCOUNT_USER_UUID, "").equals(user.UserUuid)) {
					m_Activity.makeDeleteAccountDialog(user.UserUuid);
				} else {
					m_Activity.makeDeleteUserDialog(user.UserUuid);
				}
			}
	    });
	    
	    return layout;
	}
}
