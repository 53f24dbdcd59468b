/*
 * Shows a swipeable tutorial whose page images are scaled to the screen height. onCreate measures
 * the screen and the bounds of the first tutorial drawable, then builds one RelativeLayout page
 * per step. In the SunSense variant, pages 06 and 07 appear only if the account has users with
 * DeviceType 1 or 2. The pages go to ViewPagerAdapter, and a page listener redraws the indicator
 * dots and shows the end button only on the last page. Tapping that button, or pressing Back on
 * the first page, opens PlanningActivity or CoinActivity and finishes this screen.
 */
package com.dallero.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.adapters.ViewPagerAdapter;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.util.ArrayList;
import java.util.Locale;

public class IntroActivity extends BaseActivity  
{
	private ViewPager m_ViewPager;
	private ViewPagerAdapter m_Adaper;
	private LinearLayout m_LayoutSteps;
	/**
	 * Pages in display order; makeDots and m_EndIndex both read its size, so it must be filled
	 * before either is used.
	 */
	private ArrayList<RelativeLayout> m_Layouts=new ArrayList<RelativeLayout>();
	private int m_CurrentIndex=0;
	/**
	 * Replaced in onCreate by the index of the last page (size - 1).
	 */
	private int m_EndIndex=4;
	private Button m_ButtonEndTutorial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intro);

		initLayout("IntroActivity",this);
		DorsalorApplication.logScreen(this,"Intro");
		m_ViewPager = (ViewPager)findViewById(R.id.view_pager);
		m_LayoutSteps=(LinearLayout)findViewById(R.id.layout_steps);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		Utils.log("SCREEN W "+screenWidth+" H "+screenHeight);

		BitmapFactory.Options dimensions = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeResource only fills outWidth/outHeight and allocates
		// no bitmap; the first image's bounds then size every page.
		dimensions.inJustDecodeBounds = true;
		
		if (Utils.isSunSense(getBaseContext()))
			BitmapFactory.decodeResource(getResources(), R.drawable.sunsense01, dimensions);
		else
			BitmapFactory.decodeResource(getResources(), R.drawable.dorsalor01, dimensions);
		

		Utils.log("Bitmap w "+dimensions.outWidth+" h "+dimensions.outHeight);

		// Work out the image size from the bitmap bounds; the height always matches the screen height.
		double newImageHeight=screenHeight;
		double newImageWidth=dimensions.outWidth;
		if(dimensions.outHeight<screenHeight)
		{
			double scale = (double)screenHeight / (double)dimensions.outHeight;
			newImageWidth=(double)dimensions.outWidth * scale;
			Utils.log("SMALLER New width "+newImageWidth+" and height "+newImageHeight);
		}
		else
		{
			double scale = (double)screenHeight / (double)dimensions.outHeight;
			newImageWidth=(double)dimensions.outWidth * scale;
			Utils.log("HIGHER New width "+newImageWidth+" and height "+newImageHeight);
		}


		final Locale defLocal=Locale.getDefault();
		// The language's display name is handed to the adapter through setLanguage.
		final String language = defLocal.getDisplayLanguage(); // "German"

        UtilsSharedPreferences sharedPref=new UtilsSharedPreferences(getBaseContext());
		String clientEmail = sharedPref.getString(GlobalConstants.PREF_KEY_EMAIL,"");
		int nBands6=0;
		int nBands7=0;

		DataAccess m_DataAccess=new DataAccess(getBaseContext());
		AccountRepository ar = new AccountRepository(getBaseContext());
		// DeviceType 0 is skipped, 1 counts toward nBands6, 2 toward nBands7, and any other value
		// is ignored; the counts decide whether the sunsense06 and sunsense07 pages are added.
		for(UserData user : ar.getAccount().Users)
		{
			if(user.DeviceType==0)
				continue;
			if(user.DeviceType==1)
				nBands6++;
			else  if(user.DeviceType==2)
				nBands7++;
		}

		if (Utils.isSunSense(getBaseContext()))
		{
			// SunSense gets five fixed pages, 06 and 07 when counted, and 08 last; one DeviceType
			// 1 user and none of type 2 gives 7 pages and m_EndIndex 6.
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, R.drawable.sunsense01));
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, R.drawable.sunsense02));
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, R.drawable.sunsense03));
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, R.drawable.sunsense04));
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, R.drawable.sunsense05));
			if(nBands6>0)
				m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, R.drawable.sunsense06));
			if(nBands7>0)
				m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, R.drawable.sunsense07));
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, R.drawable.sunsense08));
		}
		else
		{
			// Five pages, each with resource id 0 stored as its tag.
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, 0));
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, 0));
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, 0));
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, 0));
			m_Layouts.add(createLayout((int) newImageWidth, (int) newImageHeight, 0));
		}
		// Draws the dots for page 0, since no page-change event fires for the initial page.
		makeDots(0);
		m_EndIndex=m_Layouts.size()-1;

		m_ButtonEndTutorial=(Button)findViewById(R.id.button_end_tutorial); 
		// A 300x50 dp button anchored bottom-centre, lifted by a fraction of the image height: for
		// a 1920 px height that is 192 px for SunSense and 307 px otherwise.
		RelativeLayout.LayoutParams params1=new RelativeLayout.LayoutParams(dpToPx(300),dpToPx(50));
		if(Utils.isSunSense(getBaseContext()))
			params1.setMargins(0,0,0,(int)(newImageHeight*0.10));
		else
			params1.setMargins(0,0,0,(int)(newImageHeight*0.16));

		params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		m_ButtonEndTutorial.setLayoutParams(params1);

		m_Adaper = new ViewPagerAdapter(this,m_Layouts);
		m_Adaper.setLanguage(language);
		m_ViewPager.setAdapter(m_Adaper);
		m_Adaper.notifyDataSetChanged();
		
		m_ButtonEndTutorial.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(final View view) 
			{
				DorsalorApplication.logEvent("Action", "End Tutorial");

				// Stored in the application-wide field before the next activity starts.
				DorsalorApplication.SwipeDirection= GlobalConstants.SWIPE_DIRECTION_RIGHT;
				Intent myIntent;
				if (Utils.isSunSense(getBaseContext()))
				{
					if (Utils.isCurrentUserStandalone(getBaseContext()))
						myIntent = new Intent(getBaseContext(), PlanningActivity.class);
					else
						myIntent = new Intent(getBaseContext(), CoinActivity.class);
				}
				else
					myIntent = new Intent(getBaseContext(), PlanningActivity.class);

				// CLEAR_TOP removes activities above the target if it is already in the task;
				// finish() then drops this screen as well.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				IntroActivity.this.startActivity(myIntent);
				finish();
			}
		});

		m_ViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			// When scrolling the page
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
			{
			}

			// This method will be invoked when a new page becomes selected.
			public void onPageSelected(int position) 
			{
				// The button is hidden again if the user swipes back from the last page.
				m_CurrentIndex=position;
				makeDots(m_CurrentIndex);
				if(m_CurrentIndex==m_EndIndex)
					m_ButtonEndTutorial.setVisibility(View.VISIBLE);
				else
					m_ButtonEndTutorial.setVisibility(View.GONE);
			}

			public void onPageScrollStateChanged(int state) 
			{
			}
		});
		
	}
	
	/**
	 * Converting pixel to dp
	 */
	private int pxToDp(int px) 
	{
		Resources resources = getBaseContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float xdpi = metrics.xdpi;
		// Inverse of dpToPx, dividing by the same xdpi/160 factor and rounding.
		int dp = Math.round(px / (xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return dp;
	}

	/**
	 * Converting DP to Pixels
	 */
	public int dpToPx(int dp) 
	{
		Resources resources = getBaseContext().getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float xdpi = metrics.xdpi;
		// Uses the physical horizontal dpi rather than the density bucket: with xdpi 320 the
		// factor is 2, so 50 dp becomes 100 px.
		int px = Math.round(dp * (xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	private RelativeLayout createLayout(int imgW, int imgH, int imgResource)
	{
		RelativeLayout relative=new RelativeLayout(this);
		// The ImageView gets no drawable here; the resource id travels only as this tag.
		relative.setTag(imgResource);

		// Image size is in pixels and centred in the page.
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(imgW, imgH);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		ImageView iv=new ImageView(this);
		iv.setLayoutParams(lp);
		relative.addView(iv);

		return relative;
	}

	/// Draw the page indicator dots, highlighting the selected page
	private void makeDots(int i)
	{
		// Clears the old dots so each call rebuilds the whole row, one dot per page.
		m_LayoutSteps.removeAllViews();
		for(int n=0;n<m_Layouts.size();n++)
		{
			ImageView dot=new ImageView(this);
			// Dot n is tagged 1000 + n.
			dot.setTag(1000+n);
			if(n==i)
				dot.setImageResource(R.drawable.step_circle_selected);
			else
				dot.setImageResource(R.drawable.step_circle_gray);

			// Dots are 15x15 px, not dp; every dot except the last gets a 10 px right gap, so the
			// row has no trailing space.
			if(n<m_Layouts.size()-1)
			{
				LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(15,15);
				p1.setMargins(0,0,10,0);
				dot.setLayoutParams(p1);
			}
			else
			{
				LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(15,15);
				p1.setMargins(0,0,0,0);
				dot.setLayoutParams(p1);
			}
			m_LayoutSteps.addView(dot);
		}
	}
 
	@Override
	public void onBackPressed()
	{
		// Back on the first page leaves the tutorial for the same destination as the end button;
		// on any other page it steps back one page.
		if(m_CurrentIndex==0)
		{
			DorsalorApplication.SwipeDirection=GlobalConstants.SWIPE_DIRECTION_RIGHT;
			Intent myIntent;

			if (Utils.isSunSense(getBaseContext()))
			{
				if (Utils.isCurrentUserStandalone(getBaseContext()))
					myIntent = new Intent(getBaseContext(), PlanningActivity.class);

				else
					myIntent = new Intent(getBaseContext(), CoinActivity.class);
			}
			else
				myIntent = new Intent(getBaseContext(), PlanningActivity.class);

            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(myIntent);
            finish();

		}
		else
		{
			m_CurrentIndex--;
			// The smooth scroll triggers onPageSelected, which sets m_CurrentIndex to the same
			// value and updates the dots and the button.
			m_ViewPager.setCurrentItem(m_CurrentIndex,true);
		}
	}
}
