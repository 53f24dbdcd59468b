/*
 * Android screen that shows the UV index forecast as a graph plus clear-sky and cloud readings.
 * onCreate binds the views, wires taps to the location and info screens, and creates the
 * presenter. onResume resumes the presenter and asks it to load UV data. The presenter answers
 * through the IUvIndexView methods. NewDataReady and ClearGraph store their results in fields
 * (m_Info, the two UV values, m_AlgorithmDay) and post an empty message. UvIndexHandler then reads
 * those same fields to fill in the texts and the graph.
 */
package com.dallero.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.domain.services.uv.UVDataManager;
import com.dallero.presenter.uv.IUvIndexView;
import com.dallero.presenter.uv.UvIndexPresenter;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.DorsalorGraph;

public class UvIndexActivity extends BaseActivity implements IUvIndexView
{
	/**
	 * Holds the canonical class name, which the info screens receive as the "CLASS" extra.
	 */
	private String m_ClassName = ""; // Gets set in onCreate

	/**
	 * Current UV values set by NewDataReady. The handler only displays them while m_Info is
	 * non-null, so the initial 0.0 is never shown.
	 */
	private double m_ClearSkyUV = 0.0, m_CloudUV = 0.0;

	/**
	 * Null means there is nothing to show, and the handler then blanks the texts. ClearGraph
	 * resets it and NewDataReady sets it.
	 */
	private UVDataInfo m_Info;

	/**
	 * Day read from preferences; the handler compares it with today's date to choose the red or
	 * the gray date line.
	 */
	private String m_AlgorithmDay;


	private DorsalorGraph m_Graph;
	/**
	 * Created during field initialisation, so it is bound to the looper of the thread that
	 * constructs the activity.
	 */
	private UvIndexHandler m_Handler = new UvIndexHandler();
	private RelativeLayout  m_LayoutUvInfoBottom;
	private TextView		m_TextInfo1, m_TextInfo2, m_TextUpdate, m_TextUVClear, m_TextUVCloud,
	 				        m_TextClearAsText, m_TextCloudAsText, m_TextSource, m_TextUvTooOldError;
    private ImageView       m_ImageInfoClear, m_ImageInfoCloud;
	private TextView		m_TextClear, m_TextCloud;

	private UvIndexPresenter m_UvIndexPresenter;


	// ** LIFECYCLE EVENTS **

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uv_index);
		initLayout("UvIndexActivity", this);
		m_ClassName 	= getClass().getCanonicalName();

        getHeader().setTitle(getString(R.string.text_uv_index_activity_header));

		m_TextSource = (TextView) findViewById(R.id.text_source);
        m_Graph = (DorsalorGraph) findViewById(R.id.graph_uv);

        m_ImageInfoClear = (ImageView) findViewById(R.id.image_info_clear);
        m_ImageInfoCloud = (ImageView) findViewById(R.id.image_info_cloud);

        m_TextInfo1 	       = (TextView) findViewById(R.id.text_uv_1);
		m_TextInfo2 	       = (TextView) findViewById(R.id.text_uv_2);
		m_TextUpdate           = (TextView) findViewById(R.id.text_uv_update);
		m_TextUVClear          = (TextView) findViewById(R.id.text_uv_index_clear);
		m_TextUVCloud		   = (TextView) findViewById(R.id.text_uv_index_cloud);
		m_TextClear            = (TextView) findViewById(R.id.text_clear);
		m_TextCloud			   = (TextView) findViewById(R.id.text_cloud);
		m_TextClearAsText      = (TextView) findViewById(R.id.text_uv_clear_as_text);
		m_TextCloudAsText      = (TextView) findViewById(R.id.text_uv_cloud_as_text);
		m_TextUvTooOldError    = (TextView) findViewById(R.id.text_uv_too_old_error);

		m_LayoutUvInfoBottom   = (RelativeLayout) findViewById(R.id.layout_uv_info_bottom);

        m_TextClear.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TextCloud.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_TextUVClear.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TextUVCloud.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_TextClearAsText.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TextCloudAsText.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
		m_TextSource.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TextUvTooOldError.setTypeface(Utils.getTypefaceRegular(getBaseContext()));

        // Tapping the date and location line opens LocationActivity.
        m_TextInfo2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i1 = new Intent(v.getContext(), LocationActivity.class);
				i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i1);
			}
		});


		// Sets the swipe direction before starting InfoActivity, then passes header texts, an
		// analytics title and the raw text to show. It also forwards this class's name and the
		// X_CLASS extra this screen was started with.
		m_TextSource.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Open info page
                DorsalorApplication.logEvent("Info", "Graph Source");
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                Intent i1 = new Intent(v.getContext(), InfoActivity.class);
				i1.putExtra("TITLE_HEADER", getString(R.string.text_uv_index_activity_header));
                i1.putExtra("HEADER", getString(R.string.text_uv_source_activity));
				i1.putExtra("ANALYTICS_TITLE", "UV Source");
				i1.putExtra("TEXT", Utils.readRawFile(getBaseContext(), R.raw.text_uv_source_info_en));
                i1.putExtra("CLASS", m_ClassName);
				i1.putExtra("X_CLASS", getIntent().getStringExtra("X_CLASS"));
				i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i1);
			}
		});


		// Same pattern as the source link; only the header, the analytics title and the raw text
		// resource differ.
		m_ImageInfoClear.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                DorsalorApplication.logEvent("Info", "Clear Sky");
				Intent i1 = new Intent(v.getContext(), InfoActivity.class);
				i1.putExtra("TITLE_HEADER", getString(R.string.text_uv_index_activity_header));
                i1.putExtra("HEADER", getString(R.string.text_information_clear_header));
				i1.putExtra("ANALYTICS_TITLE", "Clear Sky");
                i1.putExtra("TEXT", Utils.readRawFile(getBaseContext(), R.raw.text_information_clear_text_en));
				i1.putExtra("CLASS", m_ClassName);
				i1.putExtra("X_CLASS", getIntent().getStringExtra("X_CLASS"));
				i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i1);
			}
		});

		// Same as the clear-sky info tap, with the cloud header and text.
		m_ImageInfoCloud.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
                DorsalorApplication.logEvent("Info", "Cloud");

				Intent i1 = new Intent(v.getContext(), InfoActivity.class);
				i1.putExtra("TITLE_HEADER", getString(R.string.text_uv_index_activity_header));
                i1.putExtra("HEADER", getString(R.string.text_information_cloud_header));
				i1.putExtra("ANALYTICS_TITLE", "Clouded");
                i1.putExtra("TEXT",  Utils.readRawFile(getBaseContext(), R.raw.text_information_cloud_text_en));
				i1.putExtra("CLASS", m_ClassName);
				i1.putExtra("X_CLASS", getIntent().getStringExtra("X_CLASS"));
				i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i1);
			}
		});

		DorsalorApplication.logScreen(this, "UV & Cloud forecast");


		// The presenter must exist before onResume, which dereferences it without a null check;
		// onCreate always runs first.
		initializePresenter();

	}


	private void initializePresenter()
	{
		// The guard keeps a single presenter for the life of the activity.
		if (m_UvIndexPresenter == null)
			m_UvIndexPresenter = new UvIndexPresenter(getBaseContext(), this);
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// The presenter is resumed before loadData, so it is active when the load request arrives.
		m_UvIndexPresenter.resume();

		// When the starter passes SHOW_BACK_BUTTON=true, the menu button is hidden and the
		// header's back button runs onBackPressed. Otherwise the menu button is shown and no back
		// listener is set here.
		if (getIntent().getBooleanExtra("SHOW_BACK_BUTTON",false))
		{
			getHeader().setMenuButtonVisible(View.INVISIBLE);
			getHeader().setBackButton(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
		}
		else
			getHeader().setMenuButtonVisible(View.VISIBLE);
	            
        // Data is requested on every resume, so returning from the info or location screens
        // reloads it.
        loadData();
	}


	@Override
	public void onPause()
	{
		super.onPause();

		m_UvIndexPresenter.pause();
	}
	

    private void loadData()
    {
    	m_UvIndexPresenter.loadUvData();
    }
    


    
	// ** IUVINDEXVIEW INTERFACE **
	
	@Override
	public void ShowDataLoadingMessage()
	{
		showProgress(getString(R.string.text_progress_wait), getString(R.string.text_progress_contacting), false);
	}
	

	@Override
	public void HideDataLoadingMessage()
	{
		hideProgress();
	}


	@Override
	public void ShowFailedToDownloadDataMessage()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.app_name));
		alertDialogBuilder.setMessage(getString(R.string.data_download_error));
		
		// Cancel falls back to the data stored in the database. Retry, below, repeats the
		// download.
		alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	m_UvIndexPresenter.loadUvDataFromDatabase();
	        	dialog.dismiss();
	        }
		});
		
		alertDialogBuilder.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	dialog.dismiss();
				m_UvIndexPresenter.loadUvData();
	        }
		});

		alertDialogBuilder.create().show();
	}


	@Override
	public void ShowDataInvalidMessage(String p_Message)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.app_name));
		alertDialogBuilder.setMessage(p_Message);
		
		// Same choices as the download-failure dialog; only the message differs, since it comes
		// from the presenter.
		alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which)
	        {
				m_UvIndexPresenter.loadUvDataFromDatabase();
	        	dialog.dismiss();
	        }
		});
		
		alertDialogBuilder.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which)
	        {
	        	dialog.dismiss();
	            m_UvIndexPresenter.loadUvData();
	        }
		});

		alertDialogBuilder.create().show();
	}


	@Override
	public void ShowNoLocationAvailableMessage()
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.app_name));
        // String.replace swaps every "X" in the text for the app name, including any X that is
        // part of a word in a translation.
        alertDialogBuilder.setMessage(getString(R.string.text_planning_location_hit).replace("X", getString(R.string.app_name)));


        alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which)
	        {
				dialog.dismiss();
	        }
		});

		alertDialogBuilder.create().show();
	}


	@Override
	public void ClearGraph()
	{
		// With m_Info null the handler takes its blank branch, and clearing the graph here covers
		// what that branch leaves untouched.
		m_Info = null;
		m_Graph.setUVData(null);
		m_Graph.invalidate();
		m_Handler.sendEmptyMessage(0);
	}


	@Override
	public void WriteDataTooOldUnderGraph(String p_DataDate)
	{
        // Swaps the bottom info block for the error text; NewDataReady swaps them back.
        m_LayoutUvInfoBottom.setVisibility(View.GONE);
        m_TextUvTooOldError.setVisibility(View.VISIBLE);

		// Write locale text to view
		String localeText = getString(R.string.uv_index_uv_data_invalid_text);
		// Formats with the configuration locale, so p_DataDate fills the placeholder in
		// uv_index_uv_data_invalid_text.
		m_TextUvTooOldError.setText(String.format(getResources().getConfiguration().locale, localeText, p_DataDate));
	}


	@Override
	public void NewDataReady(UVDataInfo p_DataInfo)
	{
        m_LayoutUvInfoBottom.setVisibility(View.VISIBLE);
        m_TextUvTooOldError.setVisibility(View.GONE);

		// If no day type is stored, the default is today's date, so the handler shows the normal
		// gray date line.
		m_AlgorithmDay = new UtilsSharedPreferences(getBaseContext()).getString(GlobalConstants.PREF_KEY_DAY_TYPE, Utils.getCurrentDate());
		m_Info = p_DataInfo;
		// The current UV values come from UVDataManager, not from p_DataInfo.
		m_ClearSkyUV = UVDataManager.getCurrentUVIndex(getBaseContext());
		m_CloudUV = UVDataManager.getCurrentUVIndexCloud(getBaseContext());

		m_Handler.sendEmptyMessage(0);
	}
	
	
	// ** VARIOUS METHODS **


    @Override
    public void onBackPressed()
    {
		// Back closes an open drawer first and only finishes the screen when no drawer is open.
		if (isDrawerOpen())
			hideDrawer();
		else
			finish();
    }


	@Override
	public void finish()
	{
		super.finish();

		// Slide out to the right
		overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
	}


	private class UvIndexHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Renders all texts and the graph from the fields set by NewDataReady, or blanks the
			// texts when ClearGraph has reset m_Info.
			if (m_Info != null)
			{
				String text = "";
				// A data day other than today is shown date-only in red; otherwise the current
				// date and time are shown in gray.
				if (!m_AlgorithmDay.equals(Utils.getCurrentDate()))
				{
					text = Utils.getPrettyDateWithoutTime(m_AlgorithmDay) +
							"\n" + m_Info.LocationCity + ", " + m_Info.LocationCountry;
					m_TextInfo2.setTextColor(Color.RED);
				}
				else
				{
					text = Utils.getPrettyDate(Utils.getCurrentDateTime()) +
							"\n" + m_Info.LocationCity + ", " + m_Info.LocationCountry;
					m_TextInfo2.setTextColor(getBaseContext().getResources().getColor(R.color.colorGrayUV));
				}
				
				m_TextInfo2.setText(text);
							
				// substring(11, 16) takes characters 11 to 15. For a value shaped like
				// yyyy-MM-ddTHH:mm:ss, that is the HH:mm part. A string shorter than 16 characters
				// throws.
				String timeStr = m_Info.LocalNoonTimeLocalTime.substring(11, 16);
				double peak = 0.0;
				// The peak is the clear-sky UV of the first entry whose hour is 12; if there is
				// none, it stays 0.0.
				for (UVData vo : m_Info.Data)
				{
					if (vo.getDmiTimeHour() == 12)
					{
						peak = vo.UvClearSky;
						break;
					}
				}
								
				// The colour resource is stored without '#', so one is prefixed for the font tag.
				String color = "#" + getResources().getString(R.string.colorUVGraphClearSky);
				// Wraps the [UV] and [TIME] values in coloured font tags and turns newlines into
				// <br />, because Html.fromHtml ignores raw newlines. A peak of 7.5 becomes <font
				// color='#…'>7.5</font>.
				text = getString(R.string.text_uv_index_high).replace("[UV]", "<font color='" + color + "'>" + peak + "</font>") 
						.replace("[TIME]", "<font color='" + color + "'>" + timeStr + "</font>").replace("\n", "<br />");

				m_TextInfo1.setText(Html.fromHtml(text));
		        
		        // Same HH:mm slice as the noon time, applied to the download timestamp.
		        String downloaded = m_Info.Downloaded.substring(11, 16);
		        String nextUpdate = m_Info.ExpectedSkyUpdate;  

				text = getString(R.string.text_uv_index_updated) + " " + downloaded;
				String next = getString(R.string.text_uv_index_next_update) + " " + nextUpdate + "<br />";
				m_TextUpdate.setText(Html.fromHtml(text + "<br />" + next));
		        
				m_Graph.setUVData(m_Info);
		        m_Graph.invalidate();
				        
				// Concatenation prints the double directly, e.g. 3.0 shows as "3.0".
				m_TextUVClear.setText("" + m_ClearSkyUV);
				m_TextUVCloud.setText("" + m_CloudUV);
				
				text = UVDataManager.uvIndexToString(getBaseContext(), m_ClearSkyUV);
				m_TextClearAsText.setText(text);

				text = UVDataManager.uvIndexToString(getBaseContext(), m_CloudUV);
				m_TextCloudAsText.setText(text);

			}
			else
			{
				// Only these texts are reset; the graph and the two as-text labels keep their
				// values, and the graph is cleared by ClearGraph itself.
				m_TextInfo1.setText("");
				m_TextInfo2.setText("");
				m_TextUpdate.setText("");
				m_TextUVClear.setText("-");
				m_TextUVCloud.setText("-");
			}
		}
	}

}
