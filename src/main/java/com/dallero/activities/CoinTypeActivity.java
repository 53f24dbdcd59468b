/*
 * Runs a sign-up screen with three options. It stores the chosen option as an int in the static
 * DorsalorApplication.CurrentUser. loadData redraws the selection dots from that value, and next
 * and onBackPressed leave the screen for another sign-up activity. Every path in and out also sets
 * the static DorsalorApplication.SwipeDirection. All views must be bound in onCreate before the
 * first loadData call, because that call writes to the three image views.
 */
package com.dallero.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.device.SunsenseDeviceType;
import com.dallero.view.InfoView;

/**
 * Sign-up step where the user picks a device type. The choice is kept in
 * DorsalorApplication.CurrentUser.DeviceType, and Next routes on it.
 */
public class CoinTypeActivity extends BaseActivity {

	private Button m_ButtonMoreInfo;
	private Button m_ButtonNext;
	
	/**
	 * Each row is a tap target; the matching dot image below shows whether that row is selected.
	 */
	private RelativeLayout m_LayoutOne;
	private RelativeLayout m_LayoutPro;
	private RelativeLayout m_LayoutNone;
	
	private ImageView m_ImageOne;
	private ImageView m_ImagePro;
	private ImageView m_ImageNone;
	private InfoView m_InfoView;
	private TextView m_TextQuestion;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coin_type);
		initLayout("CoinTypeActivity", this);
		
		getHeader().setTitle(getString(R.string.button_signup));
		// The header back arrow reuses onBackPressed, so it closes the info panel first instead of
		// leaving at once.
		getHeader().setBackButton(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		m_ButtonMoreInfo = (Button)findViewById(R.id.button_show_more);
		m_ButtonNext = (Button)findViewById(R.id.button_next);
		
		m_LayoutOne =  (RelativeLayout)findViewById(R.id.layout_sunsense_one);
		m_LayoutPro =  (RelativeLayout)findViewById(R.id.layout_sunsense_pro);
		m_LayoutNone = (RelativeLayout)findViewById(R.id.layout_no_censor);
		
		m_ImageOne = (ImageView)findViewById(R.id.image_dot_sensense_one);
		m_ImagePro = (ImageView)findViewById(R.id.image_dot_sensense_pro);
		m_ImageNone = (ImageView)findViewById(R.id.image_dot_none);
		
		m_ButtonMoreInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				redirectToSunsensWebsite();
			}
		});
		
		m_InfoView = (InfoView)findViewById(R.id.view_info);
		m_TextQuestion = (TextView)findViewById(R.id.text_question_real);
		
		m_InfoView.setInformation(getString(R.string.text_info_coin));
		
		// The question text opens the info panel. The panel's close button, or the back key, hides
		// it again.
		m_TextQuestion.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				m_InfoView.setVisibility(View.VISIBLE);
			}
		});
		
		m_InfoView.setOnCloseClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				m_InfoView.setVisibility(View.GONE);
			}
		});
		
		// Each row writes its value and then redraws the dots straight away. The None row writes 0
		// directly instead of using an enum value.
		m_LayoutPro.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DorsalorApplication.CurrentUser.DeviceType = SunsenseDeviceType.coin_bt.getValue();
				loadData();
			}
		});
		
		m_LayoutNone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DorsalorApplication.CurrentUser.DeviceType = 0;
				loadData();
			}
		});
		
		m_LayoutOne.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DorsalorApplication.CurrentUser.DeviceType = SunsenseDeviceType.coin_classic.getValue();
				loadData();
			}
		});
		
		m_ButtonNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				next();
			}
		});
		
		// Draws the dots for whatever DeviceType already holds, so a user who comes back to this
		// step sees their earlier choice.
		loadData();
	}
	
	private void next()
	{
		// SwipeDirection is set before the transition: left when moving forward here and when
		// opening the website, right when going back.
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
		
		
		// Values 0 and 1 both lead to the user settings step, and 2 leads to ConnectActivity. Any
		// other value leaves this screen open. CLEAR_TOP clears activities above the target if it
		// is already in the stack, and finish removes this screen.
		if (DorsalorApplication.CurrentUser.DeviceType == 0)
		{
			Intent in = new Intent(getBaseContext(),CreateUserSettingActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			finish();
			
			
		}
		else if (DorsalorApplication.CurrentUser.DeviceType == 1)
		{
			Intent in = new Intent(getBaseContext(),CreateUserSettingActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			finish();
			
		}
		else if (DorsalorApplication.CurrentUser.DeviceType == 2)
		{
			Intent in = new Intent(getBaseContext(),ConnectActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			finish();
			
		}
	}
	
	@Override
	public void onBackPressed() {
	    
		// Back first dismisses a visible info panel. Only a second press leaves, and it starts the
		// skin type step explicitly rather than popping the stack.
		if (m_InfoView.getVisibility() == View.VISIBLE)
		{
			m_InfoView.setVisibility(View.GONE);
		}
		else
		{
			DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_RIGHT;
			
			Intent in = new Intent(getBaseContext(),CreateUserSkintypeActivity.class);
			in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(in);
			finish();
		}
	}
	
	private void loadData()
	{
		// DeviceType is used as an index into SunsenseDeviceType.values(), so the match is by
		// position in the enum. When the entry at that index is neither coin type, the None dot is
		// selected.
		if (SunsenseDeviceType.values()[DorsalorApplication.CurrentUser.DeviceType] == SunsenseDeviceType.coin_classic)
		{
			m_ImageOne.setImageResource(R.drawable.circle_select_down);
			m_ImagePro.setImageResource(R.drawable.circle_select_up);
			m_ImageNone.setImageResource(R.drawable.circle_select_up);
		}
		else if (SunsenseDeviceType.values()[DorsalorApplication.CurrentUser.DeviceType] == SunsenseDeviceType.coin_bt)
		{
			m_ImageOne.setImageResource(R.drawable.circle_select_up);
			m_ImagePro.setImageResource(R.drawable.circle_select_down);
			m_ImageNone.setImageResource(R.drawable.circle_select_up);
		}
		else
		{
			m_ImageOne.setImageResource(R.drawable.circle_select_up);
			m_ImagePro.setImageResource(R.drawable.circle_select_up);
			m_ImageNone.setImageResource(R.drawable.circle_select_down);
		}
		
	}
	
	private void redirectToSunsensWebsite()
	{
		DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
		
		// The URL comes from a string resource. This activity is not finished, so returning from
		// the browser lands back here.
		Uri uri = Uri.parse(getString(R.string.sunsense_web_site_url)); 
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
