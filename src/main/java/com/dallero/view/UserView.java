/*
 * Compound view that inflates view_user and shows one user of the stored account at a time: name,
 * skin type text, photo or gender avatar, an alarm icon, and photos of neighboring users when
 * there are more. The two arrow buttons, the fling handler and update() share the user list and
 * m_UserIndex. Each control changes the index with wrap-around, calls UVDataManager.resetLevels,
 * notifies the OnUserUpdateListener and redraws through update(). update() reloads the account on
 * every call, so callers set the index and view type first and then call it. A single tap opens
 * EditUserActivity for the shown user.
 */
package com.dallero.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.DorsalorApplication;
import com.dallero.activities.EditUserActivity;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.utils.Utils;

import java.util.ArrayList;

/**
 * View usage: Planning, Home
 * 
 * - Planning view shows current user settings that are get on user setup 
 * - Home view shows actual view for mail device coin/rechargable holder
 * 
 */
public class UserView extends RelativeLayout {

	public Context m_Context;
	private RelativeLayout m_Layout;
	private RelativeLayout m_LayoutProfiles;
	private ImageView m_ImagePhotoCenter;
	private ImageView m_ImagePhotoLeft;
	private ImageView m_ImagePhotoRight;
	private ImageView m_ImageAlarm;
	private TextView m_TextName;
	private TextView m_TextSkinTypeInterval;
	/**
	 * User last rendered by update(); onSingleTapUp hands this one to the edit screen.
	 */
	private UserData m_CurrentUser;
	private ImageView m_ImageArrowLeft;
	private ImageView m_ImageArrowRight;
	/**
	 * update() replaces this with the account's list on every call, so a list passed to setUsers
	 * lasts only until then.
	 */
	private ArrayList<UserData> m_Users = new ArrayList<UserData>();
	/**
	 * Position in m_Users; it must stay inside the list, or get in update() and getCurrentUser
	 * throws IndexOutOfBoundsException.
	 */
	private int m_UserIndex = 0;
	private AccountData m_Account;
	private GestureDetectorCompat m_GestureDetector;
	private float m_LastX;
	private float m_LastY;
	private OnUserUpdateListener m_Listener;
	/**
	 * Chooses the alarm icon rules in update() and the OpenedBy value on tap; the default 0 is
	 * USER_VIEW_TYPE_PYD.
	 */
	private int m_UserViewType = 0;
	
	public static int USER_VIEW_TYPE_PYD = 0;
	public static int USER_VIEW_TYPE_COIN = 1;


	public UserView(Context context) {
		super(context);
		init(context);
	}

	public UserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public TextView getTitleText() {
		return m_TextName;
	}
	
	/**
	 * Returns null when no list is set or the list is empty; otherwise returns the user at
	 * m_UserIndex.
	 */
	public UserData getCurrentUser() {
		if (m_Users != null) {
			if (m_Users.size() > 0) {
				return m_Users.get(m_UserIndex);
			}			
		}		
		return null;
	}
	
	private void loadAccount() {
		AccountRepository accountRespository = new AccountRepository(m_Context);
		m_Account = accountRespository.getAccount();
	}
		
	private void init(Context context) {
		
		if (m_Layout == null) {
			// Inflating with attachToRoot true returns this view itself, so the lookups below
			// search the inflated children.
			m_Layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.view_user, this, true);
		}
			
		m_GestureDetector = new GestureDetectorCompat(context, m_GestureListener);
		
		m_Context = context;		
		
		m_LayoutProfiles = (RelativeLayout)m_Layout.findViewById(R.id.layout_profiles);
		m_ImagePhotoCenter = (ImageView)m_Layout.findViewById(R.id.image_photo_center);
		m_ImagePhotoLeft = (ImageView)m_Layout.findViewById(R.id.image_photo_left);
		m_ImagePhotoRight = (ImageView)m_Layout.findViewById(R.id.image_photo_right);
		m_ImageAlarm =((ImageView)m_Layout.findViewById(R.id.alarm_icon));
		m_TextName = ((TextView)m_Layout.findViewById(R.id.text_name));
		m_TextSkinTypeInterval = ((TextView)m_Layout.findViewById(R.id.text_skin_type_interval));
		m_ImageArrowLeft = (ImageView)m_Layout.findViewById(R.id.image_arrow_left);
		m_ImageArrowRight =  (ImageView)m_Layout.findViewById(R.id.image_arrow_right);
		m_ImageArrowLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.log("index left");
				// The left arrow moves forward through the list and wraps from the last user to 0;
				// with three users, index 2 becomes 0.
				if (m_UserIndex < m_Users.size() - 1) {
					m_UserIndex++;
				} else {
					m_UserIndex = 0;
				}
				
				UserData userData = m_Users.get(m_UserIndex);
				
				update();
				UVDataManager.resetLevels();
				if (m_Listener != null) {
					m_Listener.update(userData);
				}
					
			}
		});
		
		m_ImageArrowRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.log("index right");
				// The right arrow moves backward and wraps from 0 to the last index.
				if (m_UserIndex > 0) {
					m_UserIndex--;
				} else {
					m_UserIndex = m_Users.size() - 1;
				}
				UserData userData =  m_Users.get(m_UserIndex);
				update();
				UVDataManager.resetLevels();
				if (m_Listener != null) {
					m_Listener.update(userData);
				}
			}
		});
		
		// Touches on the profile area go to the gesture detector, and its result tells Android
		// whether to keep sending this gesture's events.
		m_LayoutProfiles.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	
	            return m_GestureDetector.onTouchEvent(event);
	        }
	    });
	}
	
	public void setOnUserUpdateListener(OnUserUpdateListener listener) {
		m_Listener = listener;
	}
	
	/**
	 * Only stores the list; the next update() overwrites it from the account.
	 */
	public void setUsers(ArrayList<UserData> users) {
		m_Users = users;
	}
	
	public void setUserIndex(int index) {
		m_UserIndex = index;
	}
	
	public void setUserViewType(int type) {
		m_UserViewType = type;
	}
	
	/**
	 * Update current user data to this view
	 */
	public void update() {		
		loadAccount();
		// The index is applied to the freshly loaded list, so it must be valid for the account's
		// current user count.
		m_Users = m_Account.Users;
		m_CurrentUser = m_Users.get(m_UserIndex);
		String skinTypeSunSense = m_CurrentUser.getSkinTypeSunSense();
		m_TextSkinTypeInterval.setText(skinTypeSunSense);

		// In planning mode the icon shows the account-wide alert flags. In the other mode it is
		// hidden when the user's DeviceType is 0 and otherwise shows that user's device alert
		// flags.
		if (m_UserViewType == USER_VIEW_TYPE_PYD) {
			if (m_Account.ProtectionAlert || m_Account.SunscreenAlert) {
				m_ImageAlarm.setImageDrawable(getResources().getDrawable(R.drawable.alarm_on));
			} else {
				m_ImageAlarm.setImageDrawable(getResources().getDrawable(R.drawable.alarm_off));
			}				
		} else {
			if (m_CurrentUser.DeviceType != 0) {				
				m_ImageAlarm.setVisibility(VISIBLE);						
				if (m_CurrentUser.DeviceReapplyAlert || m_CurrentUser.DeviceDoseAlert) {
					m_ImageAlarm.setImageDrawable(getResources().getDrawable(R.drawable.alarm_on));
				} else {
					m_ImageAlarm.setImageDrawable(getResources().getDrawable(R.drawable.alarm_off));
				}				
			} else {
				m_ImageAlarm.setVisibility(GONE);						
			}
		}		

		
		// Photo
		if (!m_CurrentUser.Photo.equals("")) {
			// A non-empty Photo path is loaded as a bitmap; otherwise Gender 1 picks the male
			// avatar and any other value the female one. The neighbor photos below use the same
			// rule.
			m_ImagePhotoCenter.setImageBitmap(DorsalorApplication.getBitmapFromFile(m_CurrentUser.Photo, 2));
		} else {								
			if (m_CurrentUser.Gender == 1) {
				m_ImagePhotoCenter.setImageResource(R.drawable.avatar_male);
			} else {
				m_ImagePhotoCenter.setImageResource(R.drawable.avatar_female);
			}
		}
		// Name
		m_TextName.setText(m_CurrentUser.Name);
		
		// One user hides both neighbors and both arrows. Two users show only the right photo,
		// holding the other user. Three or more show the previous user on the left and the next on
		// the right, both wrapping.
		if (m_Users.size() == 1) {
			m_ImagePhotoLeft.setVisibility(GONE);
			m_ImagePhotoRight.setVisibility(GONE);
			m_ImageArrowLeft.setVisibility(GONE);
			m_ImageArrowRight.setVisibility(GONE);
		} else if (m_Users.size() == 2) {
			m_ImageArrowLeft.setVisibility(VISIBLE);
			m_ImageArrowRight.setVisibility(VISIBLE);
			
			m_ImagePhotoLeft.setVisibility(GONE);
			m_ImagePhotoRight.setVisibility(VISIBLE);
			
			UserData nextUser;
			
			// With two users, index 0 shows user 1 on the right and index 1 wraps to user 0.
			if (m_UserIndex + 1 < m_Users.size()) 
				nextUser = m_Users.get(m_UserIndex + 1);
			else
				nextUser = m_Users.get(0);					
			
			if (!nextUser.Photo.equals("")) {
				m_ImagePhotoRight.setImageBitmap(DorsalorApplication.getBitmapFromFile(nextUser.Photo, 2));
			} else {								
				if (nextUser.Gender == 1) {
					m_ImagePhotoRight.setImageResource(R.drawable.avatar_male);
				} else {
					m_ImagePhotoRight.setImageResource(R.drawable.avatar_female);
				}
			}
							
		} else {
			m_ImageArrowLeft.setVisibility(VISIBLE);
			m_ImageArrowRight.setVisibility(VISIBLE);
			
			UserData nextUser;
			
			if (m_UserIndex + 1 == m_Users.size()) 
				nextUser = m_Users.get(0);
			else
				nextUser = m_Users.get(m_UserIndex + 1);					
			
			UserData previousUser;
			
			// With three users at index 0, the previous user is user 2 and the next is user 1.
			if (m_UserIndex - 1 >= 0) 
				previousUser = m_Users.get(m_UserIndex - 1);
			else
				previousUser = m_Users.get(m_Users.size() - 1);						
			
			m_ImagePhotoLeft.setVisibility(VISIBLE);
			
			if (!previousUser.Photo.equals("")) {
				m_ImagePhotoLeft.setImageBitmap(DorsalorApplication.getBitmapFromFile(previousUser.Photo, 2));
			} else {								
				if (previousUser.Gender == 1) {
					m_ImagePhotoLeft.setImageResource(R.drawable.avatar_male);
				} else {
					m_ImagePhotoLeft.setImageResource(R.drawable.avatar_female);
				}
			}
				

			m_ImagePhotoRight.setVisibility(VISIBLE);
			
			if (!nextUser.Photo.equals("")) {
				m_ImagePhotoRight.setImageBitmap(DorsalorApplication.getBitmapFromFile(nextUser.Photo, 2));
			} else {								
				if (nextUser.Gender == 1) {
					m_ImagePhotoRight.setImageResource(R.drawable.avatar_male);
				} else {
					m_ImagePhotoRight.setImageResource(R.drawable.avatar_female);
				}
			}
		}
			
	}

    private GestureDetector.OnGestureListener m_GestureListener = new GestureDetector.OnGestureListener() {
        // Returning true on down is needed for the detector to get the rest of the gesture, so
        // fling and tap-up can fire.
        public boolean onDown(MotionEvent e) {
            return true;
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            //true if the event is consumed, else false
        	Utils.log("FLING X1 " + e1.getX() + " X2 " + e2.getX());
        	// A finger moving right steps backward through the users and one moving left steps
        	// forward, both wrapping. With one user the index stays put, though a leftward swipe
        	// still resets the UV levels.
        	if (e1.getX() < e2.getX()) {
        		Utils.log("swipeRight " + m_UserIndex);
        		if (m_Users.size() > 1) {
	        		m_UserIndex--;
	        		UVDataManager.resetLevels();
					if (m_UserIndex < 0) {
						m_UserIndex = m_Users.size() - 1;
					} 
					
					UserData userData = m_Users.get(m_UserIndex);
					if (userData != null) {
						if (m_Listener != null) {
			        		m_Listener.update(userData);
			        	}
						update();
					}						

					// Returns false even after switching users, so the fling is reported as not
					// consumed.
					return false;
        		}
        		
        	} else {
        		Utils.log("swipeLeft " + m_UserIndex);
        		UVDataManager.resetLevels();
        		if (m_Users.size() > 1) {
        			m_UserIndex++;
        			
            		if (m_UserIndex == m_Users.size()) {
            			m_UserIndex = 0;
            		}
            		
            		UserData userData = m_Users.get(m_UserIndex);
            		if (userData != null) {
            			if (m_Listener != null) {
    		        		m_Listener.update(userData);
    		        	}
            			update();
            		}
        		
        			return false;
        		}
        		
        	}
        	
            return false;
        }
        public void onLongPress(MotionEvent e) {
			
		}
		
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		
		public void onShowPress(MotionEvent e) {
			 
		}
		
		// Static fields on DorsalorApplication carry the caller and the current user to
		// EditUserActivity; the FROM_COIN extra is set to true in both modes.
		public boolean onSingleTapUp(MotionEvent e) {
			// Opens EditUserActivity for editing user setup
			
			if (m_UserViewType == USER_VIEW_TYPE_PYD)
				DorsalorApplication.OpenedBy = "Planning";
			else
				DorsalorApplication.OpenedBy = "Coin";
			
			DorsalorApplication.CurrentUser = m_CurrentUser;
			Intent intent = new Intent(getContext(), EditUserActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing EditUserActivity in the task back to the
            // top, clearing the activities above it, instead of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("FROM_COIN", true);
            m_Context.startActivity(intent);
			return false;
		}
    };
}
