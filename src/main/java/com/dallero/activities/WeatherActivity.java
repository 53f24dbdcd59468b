/*
 * Runs the weather screen as a passive view for WeatherPresenter. onCreate binds and styles the
 * widgets. onResume creates the presenter once and starts a load, either a normal fetch or the
 * fetch that follows a location change. The presenter then calls back through the IWeatherView
 * methods to fill the summary, the hourly and daily lists, the location text and the wind/UV
 * toggle bubbles. resume, pause and destroy are forwarded to it in lifecycle order. The location
 * icon checks fine and then coarse location permission before handing over to LocationActivity and
 * finishing this screen.
 */
package com.dallero.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.adapters.WeatherHourOrDayInfoAdapter;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.uv.UvDataType;
import com.dallero.data.entity.weather.PreferedWatherInfoEnum;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.services.weather.WeatherService;
import com.dallero.presenter.weather.IWeatherView;
import com.dallero.presenter.weather.WeatherModel;
import com.dallero.presenter.weather.WeatherPresenter;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.BubbleView;
import com.dallero.view.IBottomMenuContainer;
import com.dallero.view.PopupSoonView;
import com.dallero.view.DorsalorTabBarView;

/**
 * Implements IWeatherView for the presenter's callbacks and IBottomMenuContainer for the tab bar
 * that init receives in onCreate.
 */
public class WeatherActivity extends BaseActivity implements IWeatherView, IBottomMenuContainer
{
    /**
     * Stays null until the first onResume. The click listeners set in onCreate dereference it,
     * which works because a click can only arrive after the activity has resumed.
     */
    private WeatherPresenter m_WeatherPresenter;
    private ImageView m_IvCurrentWeather;
    private TextView m_TvCurrentTempValue;
    private TextView m_TvCurrentUvValue;
    private TextView m_TvMaxTempValue;
    private TextView m_TvMaxUvValue;
    private TextView m_TvMaxTemp;
    private TextView m_TvHighestUv;
    private TextView m_TvDay;
    private TextView m_TvPlace;
    private RecyclerView m_HourWeatherInfoContainer;
    private RecyclerView m_DayWeatherInfoContainer;
    /**
     * Both adapters are built lazily on the first non-null FillTopWeatherUvInfo and reused after
     * that. The hour adapter is built with the flag true and the day adapter with false.
     */
    private WeatherHourOrDayInfoAdapter m_WeatherHourInfoAdapter;
    private WeatherHourOrDayInfoAdapter m_WeatherDayInfoAdapter;
    private DorsalorTabBarView m_TabBar;
    /**
     * Overlay that stays hidden until showPopUpCommingSoon. It can be hidden either by its own
     * back button or by onBackPressed.
     */
    private PopupSoonView m_PopupSoonView;
    private TextView m_TvUvTitle;
    private TextView m_TvUvSource;
    private ImageView m_ImageLocation;
    private ImageView m_ImageShowWind;
    private ImageView m_ImageShowUv;
    /**
     * Speech bubbles for the location, UV and wind buttons. The presenter's callbacks change their
     * text and visibility.
     */
    private BubbleView m_BubbleLocation;
    private BubbleView m_BubbleUv;
    private BubbleView m_BubbleWind;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or every lookup would return
        // null.
        setContentView(R.layout.activity_weather);
        initLayout("WeatherActivity", this);
        getHeader().setTitle(getString(R.string.menu_item_weather));

        m_IvCurrentWeather = (ImageView)findViewById(R.id.ivCurrentWeather);

        m_TvCurrentTempValue = (TextView)findViewById(R.id.tvCurrentTempValue);
        m_TvCurrentUvValue = (TextView)findViewById(R.id.tvCurrentUvValue);
        m_TvDay = (TextView)findViewById(R.id.tvDay);
        m_TvMaxTempValue = (TextView)findViewById(R.id.tvMaxTempValue);
        m_TvMaxUvValue = (TextView)findViewById(R.id.tvMaxUvValue);
        m_TvMaxTemp = (TextView)findViewById(R.id.tvMaxTemp);
        m_TvHighestUv = (TextView)findViewById(R.id.tvHighestUv);
        m_TvPlace = (TextView)findViewById(R.id.tvPlace);

        m_TvUvTitle = (TextView)findViewById(R.id.tvUvTitle);
        m_TvUvSource = (TextView)findViewById(R.id.tvUvSource);

        m_ImageLocation = (ImageView)findViewById(R.id.image_location);
        m_ImageShowWind = (ImageView)findViewById(R.id.image_show_wind);
        m_ImageShowWind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Only asks the presenter to switch to wind. The visible change comes back through
                // ToggleShowButton.
                m_WeatherPresenter.TogglePreferedWeatherInfo(PreferedWatherInfoEnum.wind);
            }
        });
        m_ImageShowUv = (ImageView)findViewById(R.id.image_show_uv);
        m_ImageShowUv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                m_WeatherPresenter.TogglePreferedWeatherInfo(PreferedWatherInfoEnum.uv);
            }
        });
        // Navigation goes through showLocation, so tapping the icon without location permission
        // requests it or shows a hint instead of opening the location screen.
        m_ImageLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showLocation();
            }
        });
        m_BubbleLocation = (BubbleView)findViewById(R.id.bubble_location);
        m_BubbleLocation.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_BubbleWind = (BubbleView)findViewById(R.id.bubble_wind);
        m_BubbleWind.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        // The wind bubble keeps this fixed label. The UV bubble's label is replaced in
        // ToggleShowButton according to the UV mode.
        m_BubbleWind.setText(getString(R.string.wind_ms));
        m_BubbleUv = (BubbleView)findViewById(R.id.bubble_uv);
        m_BubbleUv.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_BubbleUv.setText(getString(R.string.uv_index));

        m_HourWeatherInfoContainer = (RecyclerView)findViewById(R.id.hourWeatherInfoContainer);
        // Each RecyclerView gets its own LinearLayoutManager, because one manager cannot be
        // attached to two RecyclerViews at once: hourly items scroll horizontally and daily items
        // vertically.
        LinearLayoutManager linearHorizontalManager = new LinearLayoutManager(getBaseContext());
        linearHorizontalManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        m_HourWeatherInfoContainer.setLayoutManager(linearHorizontalManager);
        m_DayWeatherInfoContainer = (RecyclerView)findViewById(R.id.dayWeatherInfoContainer);
        LinearLayoutManager linearVerticalManager = new LinearLayoutManager(getBaseContext());
        linearVerticalManager.setOrientation(LinearLayoutManager.VERTICAL);
        m_DayWeatherInfoContainer.setLayoutManager(linearVerticalManager);

        m_TabBar = (DorsalorTabBarView)findViewById(R.id.layout_tab);
        // Marks weather as the current tab.
        m_TabBar.init(this, DorsalorTabBarView.CurrentActivity.weather, false, false);
        m_PopupSoonView  = (PopupSoonView)findViewById(R.id.popup_soon);
        m_PopupSoonView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                m_PopupSoonView.setVisibility(View.GONE);
            }
        });

        m_TvCurrentTempValue.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TvCurrentUvValue.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TvPlace.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TvDay.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TvMaxTempValue.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TvMaxUvValue.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TvMaxTemp.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TvHighestUv.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TvUvTitle.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
        m_TvUvSource.setTypeface(Utils.getTypefaceRegular(getBaseContext()));
    }

    /**
     * The null check makes repeated onResume calls reuse one presenter instead of building a new
     * one each time the screen returns.
     */
    private void initializePresenter()
    {
        if(m_WeatherPresenter == null)
        {
            m_WeatherPresenter = new WeatherPresenter(getBaseContext(), this);
        }
    }

    @Override
    public void ShowLocationNotAvailableMessage()
    {
        // The bubble shows the no-location text, and a dialog also appears.
        m_BubbleLocation.setText(getString(R.string.text_no_location));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        String dialogMessage = getString(R.string.text_planning_location_hit);
        // String.replace swaps every capital "X" in the translated text for the app name, so that
        // letter works as a placeholder in this string.
        builder.setMessage(dialogMessage
                                   .replace("X", getString(R.string.app_name)));
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void ShowFailedToDownloadDataMessage()
    {
        // Offers two ways out of a failed download: Cancel falls back to the data already stored
        // in the database, and Retry runs the network fetch again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.data_download_error));
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                m_WeatherPresenter.getWeatherAndUvDataFromDb();
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(getString(R.string.button_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismisses before refetching, so the loading progress the new fetch may show is
                // not left behind the old dialog.
                dialog.dismiss();
                m_WeatherPresenter.getWeatherAndUvData();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        initializePresenter();
        String language = getResources().getConfiguration().locale.getLanguage();
        m_WeatherPresenter.resume();

        // getIntent returns the same Intent on every resume. Removing the extra once it is read
        // means a later resume does a normal fetch instead of repeating the location-change path.
        Intent intent = getIntent();
        boolean bJustLocationChanged = intent.getBooleanExtra("NEW_LOCATION_CHOSEN", false);
        intent.removeExtra("NEW_LOCATION_CHOSEN");
        if(bJustLocationChanged)
        {
            m_WeatherPresenter.getWeatherAndUvDataAfterLocationChange();
        }
        else
        {
            m_WeatherPresenter.getWeatherAndUvData();
        }

        UtilsSharedPreferences sharedPreferences = new UtilsSharedPreferences(getBaseContext());
        // The selected user is looked up by the UUID saved in preferences, with "" when none is
        // stored. If no user matches, the first account user is used, so this relies on the
        // account having at least one user.
        String currentUserUUID = sharedPreferences.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
        AccountRepository repoAccount = new AccountRepository(getBaseContext());
        AccountData account = repoAccount.getAccount();
        UserData currentUser = account.getUser(currentUserUUID);
        if(currentUser == null)
        {
            currentUser = account.Users.get(0);
        }

        // Updates the tab bar's coin display for the current user's device type on every resume.
        m_TabBar.updateCoinType(currentUser.DeviceType, false, true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // onResume always runs before onPause, so the presenter exists by this point.
        m_WeatherPresenter.pause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        m_WeatherPresenter.destroy();
    }

    @Override
    public void ShowDataLoadingMessage()
    {
        // The last argument is passed as false to the base class's showProgress.
        // HideDataLoadingMessage removes the progress again.
        showProgress(getString(R.string.text_progress_wait),
                     getString(R.string.text_progress_contacting),
                     false);
    }

    @Override
    public void FillTopWeatherUvInfo(WeatherModel weatherInfo)
    {
        // One format serves both the current and the maximum temperature, chosen from the
        // presenter's unit. String.format uses the device locale, so separators follow the user's
        // language.
        String tempMaxFormat = getString(R.string.weather_temp_celcius);
        if(m_WeatherPresenter.currentTemperatureType == WeatherService.TemperatureType.Fahrenheit)
        {
            tempMaxFormat = getString(R.string.weather_temp_fahrenheit);
        }

        // With a null model every text argument here is null, so fillTextIn shows "-", except
        // m_TvDay, which gets "" and is left blank.
        fillTextIn(m_TvCurrentTempValue,
                   weatherInfo,
                   weatherInfo == null ? null : String.format(getResources().getConfiguration().locale,
                                                                     tempMaxFormat,
                                                                     weatherInfo.currentTemperatureValue));
        fillTextIn(m_TvCurrentUvValue,
                   weatherInfo,
                   weatherInfo == null ? null : String.format(getResources().getConfiguration().locale, getString(R.string.weather_uv_text),
                                weatherInfo.currentUvValue));
        fillTextIn(m_TvDay,
                   weatherInfo,
                   weatherInfo == null ? "" : weatherInfo.currentDayName);
        fillTextIn(m_TvMaxTempValue,
                   weatherInfo,
                   weatherInfo == null ? null : String.format(getResources().getConfiguration().locale,
                                                                     tempMaxFormat,
                                                                     weatherInfo.todayMaxTempValue));
        fillTextIn(m_TvMaxUvValue,
                   weatherInfo,
                   weatherInfo == null ? null : String.format(getResources().getConfiguration().locale, getString(R.string.weather_uv_text),
                                weatherInfo.todayMaxUvValue));
        // The -1 only goes with a null model, in which case setImageResource hides the icon and
        // never applies the id.
        setImageResource(m_IvCurrentWeather,
                         weatherInfo,
                         weatherInfo == null ? -1 : weatherInfo.currentWeatherIcon);

        if(weatherInfo != null)
        {
            // The presenter's temperature unit and preferred info are read only when an adapter is
            // first built. Later calls pass just the new list, and preference changes reach the
            // adapters through ToggleShowButton.
            if(m_WeatherHourInfoAdapter == null)
            {
                m_WeatherHourInfoAdapter = new WeatherHourOrDayInfoAdapter(weatherInfo.weatherHourInfoLst,
                                                                           m_WeatherPresenter.currentTemperatureType,
                                                                           m_WeatherPresenter.currentPreferedWatherInfo,
                                                                           true);
                m_HourWeatherInfoContainer.setAdapter(m_WeatherHourInfoAdapter);
            }
            else
            {
                m_WeatherHourInfoAdapter.LoadWeatherHourList(weatherInfo.weatherHourInfoLst);
            }

            m_HourWeatherInfoContainer.setVisibility(View.VISIBLE);


            if(m_WeatherDayInfoAdapter == null)
            {
                m_WeatherDayInfoAdapter = new WeatherHourOrDayInfoAdapter(weatherInfo.weatherDayInfoLst,
                                                                          m_WeatherPresenter.currentTemperatureType,
                                                                          m_WeatherPresenter.currentPreferedWatherInfo,
                                                                          false);
                m_DayWeatherInfoContainer.setAdapter(m_WeatherDayInfoAdapter);
            }
            else
            {
                m_WeatherDayInfoAdapter.LoadWeatherHourList(weatherInfo.weatherDayInfoLst);
            }

            m_DayWeatherInfoContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the lists' space in the layout, so the screen does
            // not shift while there is no data.
            m_HourWeatherInfoContainer.setVisibility(View.INVISIBLE);
            m_DayWeatherInfoContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void SetNoLocationInfo()
    {
        // The model is null but the text is not, so fillTextIn shows the not-found message instead
        // of "-".
        fillTextIn(m_TvPlace,
                   null,
                   getString(R.string.text_planning_location_not_found));
        fillTextIn(m_BubbleLocation,
                   null,
                   getString(R.string.text_planning_location_not_found));
    }

    @Override
    public void SetLocation(WeatherModel weatherInfo)
    {
        String locationTextFormat = getString(R.string.weather_location_text);
        // Writes "" back into the caller's model for a null city or country, so the equality
        // checks below never see null.
        weatherInfo.currentLocationCountry = weatherInfo.currentLocationCountry != null ? weatherInfo.currentLocationCountry : "";
        weatherInfo.currentLocationCity = weatherInfo.currentLocationCity != null ? weatherInfo.currentLocationCity : "";
        String locationText = "";
        // Picks the text from which parts are present. A city of "Lyon" and a country of "France"
        // go through the two-argument format. A city alone or a country alone is shown as is. When
        // both are empty the text stays "", and because the model is non-null the views go blank
        // rather than showing "-".
        if(!weatherInfo.currentLocationCity.equals("") && !weatherInfo.currentLocationCountry.equals(""))
        {
            locationText = String.format(getResources().getConfiguration().locale, locationTextFormat,
                                         weatherInfo.currentLocationCity,
                                         weatherInfo.currentLocationCountry);
        }
        else if(!weatherInfo.currentLocationCity.equals("") && weatherInfo.currentLocationCountry.equals(""))
        {
            locationText = weatherInfo.currentLocationCity;
        }
        else if(weatherInfo.currentLocationCity.equals("") && !weatherInfo.currentLocationCountry.equals(""))
        {
            locationText = weatherInfo.currentLocationCountry;
        }
        fillTextIn(m_BubbleLocation,
                   weatherInfo,
                   locationText);
        fillTextIn(m_TvPlace,
                   weatherInfo,
                   locationText);
    }

    @Override
    public void HideDataLoadingMessage()
    {
        hideProgress();
    }

    /**
     * At most one of the two bubbles is visible at a time, following the preferred type. The UV
     * button's icon and bubble text follow uvShowMode whichever type is preferred: clearSky gets
     * the clear icon and text, and any other mode gets the clouded ones.
     */
    @Override
    public void ToggleShowButton(PreferedWatherInfoEnum preferedWeatherType, UvDataType uvShowMode)
    {
        if(preferedWeatherType == PreferedWatherInfoEnum.wind)
        {
            m_BubbleWind.setVisibility(View.VISIBLE);
        }
        else
        {
            m_BubbleWind.setVisibility(View.INVISIBLE);
        }

        if(uvShowMode == UvDataType.clearSky)
        {
            m_ImageShowUv.setImageResource(R.drawable.uv_clear_up);
            m_BubbleUv.setText(getString(R.string.text_planning_uv_clear));
        }
        else
        {
            m_ImageShowUv.setImageResource(R.drawable.uv_clouded_up);
            m_BubbleUv.setText(getString(R.string.text_planning_uv_clouded));
        }

        if(preferedWeatherType == PreferedWatherInfoEnum.uv)
        {
            m_BubbleUv.setVisibility(View.VISIBLE);
        }
        else
        {
            m_BubbleUv.setVisibility(View.INVISIBLE);
        }

        // The adapters are null until the first data fill. A toggle made before that changes only
        // the bubbles, and adapters built later pick up the presenter's current preference.
        if(m_WeatherHourInfoAdapter != null)
        {
            m_WeatherHourInfoAdapter.ChangePreferedWeatherType(preferedWeatherType);
        }
        if(m_WeatherDayInfoAdapter != null)
        {
            m_WeatherDayInfoAdapter.ChangePreferedWeatherType(preferedWeatherType);
        }
    }

    /**
     * "-" appears only when both the model and the text are null. A non-null model with a null
     * text sets a null text, and a null model with real text shows that text.
     */
    private void fillTextIn(TextView tv, WeatherModel object, String text)
    {
        if(object == null && text == null)
        {
            tv.setText("-");
        }
        else
        {
            tv.setText(text);
        }
    }

    /**
     * The same rule as the TextView overload, applied to a BubbleView through its own setText.
     */
    private void fillTextIn(BubbleView tv, WeatherModel object, String text)
    {
        if(object == null && text == null)
        {
            tv.setText("-");
        }
        else
        {
            tv.setText(text);
        }
    }

    /**
     * A null model hides the image. Otherwise the given id is set and the image is shown.
     */
    private void setImageResource(ImageView iv, WeatherModel object, int imageId)
    {
        if(object == null)
        {
            iv.setVisibility(View.INVISIBLE);
        }
        else
        {
            iv.setImageResource(imageId);
            iv.setVisibility(View.VISIBLE);
        }
    }

    private void showLocation()
    {
        // Fine location is checked first and coarse second, so both must be granted before
        // navigation. Each missing permission uses its own request code, which
        // onRequestPermissionsResult matches.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, only an explanatory toast appears and
            // nothing is requested. The dialog is requested only when no rationale is needed.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
            {
                String infoMessage = getString(R.string.permisson_location);
                showToast(infoMessage.replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                  GlobalConstants.REQUEST_PERMISSION_LOCATION_FINE);
            }
        }
        else if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
            {
                String infoMessage = getString(R.string.permisson_location);
                showToast(infoMessage.replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                  GlobalConstants.REQUEST_PERMISSION_LOCATION_NETWORK);
            }
        }
        else
        {
            DorsalorApplication.logEvent("Action", "Change Location");
            // Sets the application-wide swipe direction before the transition. It is stored on
            // DorsalorApplication, not on the Intent.
            DorsalorApplication.SwipeDirection = GlobalConstants.SWIPE_DIRECTION_LEFT;
            Intent intent = new Intent(getBaseContext(), LocationActivity.class);
            // FROM_WEATHER tells LocationActivity where it was opened from. Finishing here means
            // this screen is created again when the user comes back.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("FROM_WEATHER", true);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // A grant re-enters showLocation instead of navigating directly. For example, granting
        // fine leads to the coarse check, which may issue a second request before LocationActivity
        // opens. An empty result array, as when the request is interrupted, counts as a denial.
        if(requestCode == GlobalConstants.REQUEST_PERMISSION_LOCATION_FINE || requestCode == GlobalConstants.REQUEST_PERMISSION_LOCATION_NETWORK)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) showLocation();
            else showToast(getString(R.string.permisson_location_deny).replace("X", getString(R.string.app_name)), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void showNoWeatherConsent()
    {

    }

    @Override
    public void showPopUpCommingSoon()
    {
        // The popup stays up until its back button or the system back key hides it.
        m_PopupSoonView.setVisibility(View.VISIBLE);
    }

    @Override
    public void finishActivity()
    {
        // Lets the presenter close the screen through the view interface.
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the popup first, and only a press with no popup showing finishes the
        // activity.
        if(m_PopupSoonView.getVisibility() == View.VISIBLE)
        {
            m_PopupSoonView.setVisibility(View.GONE);
        }
        else
        {
            finish();
        }
    }
}
