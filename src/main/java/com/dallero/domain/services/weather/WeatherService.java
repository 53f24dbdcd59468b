/*
 * Loads weather and UV data for the user's saved location, decides whether weather cached in the
 * database is still usable or must be downloaded again, and turns the raw forecast into hour and
 * day rows for display. The observe methods read the database on worker threads and pass the
 * stored weather into handleSubscriber. handleSubscriber zips the weather decision from
 * getWeatherData with the UV service's result. The one shared result writes flagged data back to
 * the database and is delivered on the main thread. A saved location of (0.0, 0.0) means none is
 * set. Forecast values arrive in Fahrenheit, miles per hour and inches, and are converted only
 * when rows are built.
 */
package com.dallero.domain.services.weather;

import android.content.Context;
import android.support.v4.util.Pair;

import com.dorsalor.suncoach.R;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.entity.uv.UvDataType;
import com.dallero.data.entity.weather.DailyWeatherDataItem;
import com.dallero.data.entity.weather.HourlyWeatherDataItem;
import com.dallero.data.entity.weather.WeatherData;
import com.dallero.data.exception.weather.WeatherWebServiceException;
import com.dallero.data.net.weather.WeatherWebServiceClient;
import com.dallero.data.repository.DataAccess;
import com.dallero.data.repository.UserRepository;
import com.dallero.data.repository.WeatherRepository;
import com.dallero.domain.entity.UvAndWeatherData;
import com.dallero.domain.entity.WeatherDayInfo;
import com.dallero.domain.entity.WeatherHourInfo;
import com.dallero.domain.exception.NoLocationAvaliableEception;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.domain.services.location.LocationService;
import com.dallero.domain.services.uv.UvDayType;
import com.dallero.domain.services.uv.UvService;
import com.dallero.presenter.common.ThreadProvider;
import com.dallero.presenter.weather.WeatherIconProvider;
import com.dallero.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.observables.ConnectableObservable;

/**
 * Builds all of its collaborators itself from one Context, so each instance holds its own
 * repositories, web client and thread provider.
 */
public class WeatherService {

    private final WeatherWebServiceClient m_WebSrv;
    private final WeatherRepository m_WeatherRepository;
    private final UserRepository m_UserRepository;
    private final IThreadProvider m_ThreadProvider;
    private final LocationService m_LocationService;
    private final UvService m_UvService;
    private final WeatherIconProvider m_WeatherIconProvider;

    /**
     * Used to read the integer resources for the staleness window and the follow-me distance, and
     * passed to the collaborators.
     */
    private Context m_Context;

    /**
     * The weather repository is given the shared DataAccess.Database and
     * DorsalorApplication.LockDB, so every instance works on the same store.
     */
    public WeatherService(Context context)
    {
        m_Context = context;

        m_WebSrv = new WeatherWebServiceClient(m_Context);
        m_WeatherRepository = new WeatherRepository(DataAccess.Database, m_Context, DorsalorApplication.LockDB);
        m_UserRepository = new UserRepository(m_Context);
        m_ThreadProvider = new ThreadProvider();
        m_LocationService = new LocationService();
        m_UvService = new UvService(m_Context);
        m_WeatherIconProvider = new WeatherIconProvider();
    }

    /**
     * Synchronous variant: reads the stored weather and saved location, runs the same
     * reuse-or-download decision, and rewrites the stored weather when the decision asks for it.
     */
    public void getNewestWeatherUvData()
    {
        WeatherData weatherFromDb = m_WeatherRepository.getWeatherData();

        Pair<Double, Double> lastSavedLocation = m_UserRepository.getLastSavedLocation();

        // (0.0, 0.0) is the marker for no saved location; the device's current location is stored
        // in its place.
        if (lastSavedLocation.first == 0.0 && lastSavedLocation.second == 0.0)
        {
            Pair<Double, Double> usersCurrentLocation = m_UserRepository.getUsersDeviceCurrentLocation();
            m_UserRepository.updateLastSavedLocation(usersCurrentLocation);
        }

        try
        {
            // Tests the pair read before the update above, so a call that had to record a location
            // stops here and downloads nothing on that call.
            if (lastSavedLocation.first == 0.0 && lastSavedLocation.second == 0.0)
                return;

            // The result replaces the stored weather when it is marked for storing; download
            // failures end in the empty catch.
            Pair<WeatherData, Boolean> weatherResult = getWeatherData(weatherFromDb, lastSavedLocation);
            // The flag is false when the stored copy is reused and also when data was downloaded
            // only for display, so the store changes only when getWeatherData asks for it.
            if (weatherResult.second)
            {
                m_WeatherRepository.deleteAllWeatherData();
                m_WeatherRepository.insertWeatherData(weatherResult.first);
            }
        }
        catch (WeatherWebServiceException ex)
        {
        }
    }

    /**
     * Runs the database read on a new thread, then hands the stored weather, possibly null, to
     * handleSubscriber. resultSubscriber gets one combined UvAndWeatherData, or the error, on the
     * main thread. Unlike getNewestWeatherUvData there is no early return; the saved location is
     * read again inside handleWeatherDataForSubscriber.
     */
    public void observeNewestWeatherAndUvData(final Subscriber resultSubscriber)
    {
        Observable.create(new Observable.OnSubscribe<WeatherData>()
        {
            @Override
            public void call(Subscriber<? super WeatherData> subscriber)
            {
                WeatherData weatherFromDb = m_WeatherRepository.getWeatherData();

                Pair<Double, Double> lastSavedLocation = m_UserRepository.getLastSavedLocation();

                if (lastSavedLocation.first == 0.0 && lastSavedLocation.second == 0.0)
                {
                    Pair<Double, Double> usersCurrentLocation = m_UserRepository.getUsersDeviceCurrentLocation();
                    m_UserRepository.updateLastSavedLocation(usersCurrentLocation);
                }

                // A null here means nothing is cached, which makes getWeatherData download for the
                // saved location.
                subscriber.onNext(weatherFromDb);

                subscriber.onCompleted();
            }
        })
        .subscribeOn(m_ThreadProvider.newThread())
                .observeOn(m_ThreadProvider.newThread())
                .subscribe(new Action1<WeatherData>()
        {
            @Override
            public void call(WeatherData weatherData)
            {
                handleSubscriber(weatherData, resultSubscriber);
            }
        });


    }

    /**
     * Cache-only read that never downloads. It emits null unless stored weather exists, the
     * five-day UV list is non-empty, at least one UV entry is valid, and the weather is inside the
     * staleness window. Both store flags are false, so nothing is rewritten.
     */
    public void observableDbUvAndWeatherData(final Subscriber resultSubscriber)
    {
        Observable.create(new Observable.OnSubscribe<UvAndWeatherData>()
        {
            @Override
            public void call(Subscriber<? super UvAndWeatherData> subscriber)
            {
                WeatherData dbWeather = m_WeatherRepository.getWeatherData();
                ArrayList<UVDataInfo> dbUvData = m_UvService.getUvFromDb(UvDayType.fiveDays);

                if (dbWeather == null || dbUvData == null || dbUvData.size() <= 0)
                {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
                else
                {
                    Calendar tooOldTimeBreakPoint = Calendar.getInstance();
                    // Break point is now minus the configured minutes; with 60 minutes at 14:30,
                    // weather downloaded before 13:30 counts as too old.
                    tooOldTimeBreakPoint.add(Calendar.MINUTE, m_Context.getResources().getInteger(R.integer.weatherDataTooOldMinutes) * -1);

                    ArrayList<String> errorDates = m_UvService.isAnyUvDataInfoInvalid(dbUvData);
                    // errorDates lists the invalid UV entries, so a size equal to the UV list
                    // means all of them are invalid; null counts as none invalid. compareTo >= 0
                    // accepts data downloaded exactly at the break point.
                    if ((errorDates == null || errorDates.size() != dbUvData.size()) && dbWeather.downloaded.compareTo(tooOldTimeBreakPoint) >= 0)
                    {
                        // Invalid UV entries are removed before emitting, so the caller only sees
                        // usable days.
                        dbUvData = m_UvService.filterInvalidUvData(dbUvData);
                        subscriber.onNext(new UvAndWeatherData(dbWeather, dbUvData, false, false));
                        subscriber.onCompleted();
                    }
                    else
                    {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                }
            }
        })
        .subscribeOn(m_ThreadProvider.newThread())
        .observeOn(m_ThreadProvider.mainThread())
        .subscribe(resultSubscriber);
    }

    /**
     * Passing null skips the cache, so getWeatherData downloads for whatever location is saved
     * now.
     */
    public void observeNewestWeatherAndUvDataAfterLocationChange(Subscriber resultSubscriber)
    {
        handleSubscriber(null, resultSubscriber);
    }

    /**
     * Both sources are cold observables, each subscribed on its own new thread. zip pairs their
     * single items into one UvAndWeatherData. An error from either side, such as the
     * missing-location error, ends the zip and reaches the subscribers as onError. publish lets
     * the two subscribers below share one run, so the web calls are made once rather than once per
     * subscriber.
     */
    private void handleSubscriber(final WeatherData weatherData, Subscriber resultSubscriber)
    {
        Observable<Pair<WeatherData, Boolean>> getWeatherDataObservable;
        Observable<Pair<ArrayList<UVDataInfo>, Boolean>> getUvDataObservable;
        Observable<UvAndWeatherData> uvAndWeatherDataObservable;

        getWeatherDataObservable = Observable.create(new Observable.OnSubscribe<Pair<WeatherData, Boolean>>()
        {
            @Override
            public void call(Subscriber<? super Pair<WeatherData, Boolean>> subscriber)
            {
                handleWeatherDataForSubscriber(subscriber, weatherData);
            }
        });

        getUvDataObservable = Observable.create(new Observable.OnSubscribe<Pair<ArrayList<UVDataInfo>, Boolean>>()
        {
            @Override
            public void call(Subscriber<? super Pair<ArrayList<UVDataInfo>, Boolean>> subscriber)
            {
                // The UV side gets the same weather argument and the five-day range, and emits the
                // UV list with its own store flag.
                m_UvService.handleUvDataForWeatherScreen(subscriber, weatherData, UvDayType.fiveDays);
            }
        });

        uvAndWeatherDataObservable = Observable.zip(
                getWeatherDataObservable.subscribeOn(m_ThreadProvider.newThread()),
                getUvDataObservable.subscribeOn(m_ThreadProvider.newThread()),
                new Func2<Pair<WeatherData, Boolean>, Pair<ArrayList<UVDataInfo>, Boolean>, UvAndWeatherData>()
                {
                    @Override
                    public UvAndWeatherData call(Pair<WeatherData, Boolean> weatherData, Pair<ArrayList<UVDataInfo>, Boolean> uvData)
                    {
                        // The two store flags travel with the data so the persistence subscriber
                        // knows which tables to rewrite.
                        return new UvAndWeatherData(weatherData.first, uvData.first, weatherData.second, uvData.second);
                    }
                });

        ConnectableObservable<UvAndWeatherData> connectableObservable = uvAndWeatherDataObservable.publish();

        // Persistence subscriber on its own thread: each flagged part is deleted and then
        // inserted, so the store holds only the latest set. The empty error action keeps RxJava
        // from raising an unhandled-error exception here; the caller learns of the error through
        // resultSubscriber.
        connectableObservable.observeOn(m_ThreadProvider.newThread()).subscribe(
                new Action1<UvAndWeatherData>()
                {
                    @Override
                    public void call(UvAndWeatherData uvAndWeatherData)
                    {
                        if (uvAndWeatherData.ShouldUpdateWeatherDataInDb)
                        {
                            m_WeatherRepository.deleteAllWeatherData();
                            m_WeatherRepository.insertWeatherData(uvAndWeatherData.Weather);
                        }

                        if (uvAndWeatherData.ShouldUpdateUvDataInDb)
                        {
                            m_UvService.deleteAllUVDataInfo();
                            m_UvService.updateUvData(uvAndWeatherData.Uv);
                        }
                    }
                }, new Action1<Throwable>()
                {
                    @Override
                    public void call(Throwable throwable)
                    {

                    }
                });

        // The caller receives the same emission, observed on the main thread.
        connectableObservable.observeOn(m_ThreadProvider.mainThread()).subscribe(resultSubscriber);

        // Both subscribers are attached before connect starts the upstream work; one attached
        // later would miss the single emission.
        connectableObservable.connect();
    }

    /**
     * Chooses the output unit; stored values are Fahrenheit and are converted only for Celsius.
     */
    public enum TemperatureType {Fahrenheit, Celsius};

    /**
     * Returns the weather to show and whether it should be stored. No cache or stale cache:
     * download for the saved location and store. Follow-me mode: compare the device with the
     * cached coordinates. Cached coordinates differ from the saved ones: download and store.
     * Otherwise the cache is reused and not stored. Throws when a download fails.
     */
    private Pair<WeatherData, Boolean> getWeatherData(WeatherData weatherFromDb, Pair<Double, Double> lastSavedLocation)
            throws WeatherWebServiceException
    {
        boolean shouldUpdateWeatherDataInDb = true;

        WeatherData weatherDataToReturn = weatherFromDb;

        if (weatherDataToReturn == null)
            weatherDataToReturn = downloadWeatherData(lastSavedLocation);
        else
        {
            Calendar tooOldTimeBreakPoint = Calendar.getInstance();
            tooOldTimeBreakPoint.add(Calendar.MINUTE, m_Context.getResources().getInteger(R.integer.weatherDataTooOldMinutes) * -1);

            if(weatherDataToReturn.downloaded.compareTo(tooOldTimeBreakPoint) < 0)
            {
                weatherDataToReturn = downloadWeatherData(lastSavedLocation);
            }
            else if (m_UserRepository.useMyLocation())
            {
                Pair<Double, Double> usersCurLocation = m_UserRepository.getUsersDeviceCurrentLocation();

                // The distance call fills this array; only slot 0 is read below.
                float[] temp = {0, 0, 0};

                if (usersCurLocation != null)
                {
                    m_LocationService.distanceBetween(usersCurLocation.first, usersCurLocation.second, weatherDataToReturn.latitude, weatherDataToReturn.longitude, temp);
                    // The value is divided by 1000 and compared with a kilometre limit, so it is
                    // taken as metres; 12,500 gives 12.5 km.
                    if (temp[0] / 1000 > m_Context.getResources().getInteger(R.integer.followMeMaxReadingDistanceKm))
                    {
                        // Too far away: fetch for the device position and make it the new saved
                        // location, so later calls follow the user.
                        weatherDataToReturn = downloadWeatherData(usersCurLocation);
                        m_UserRepository.updateLastSavedLocation(usersCurLocation);
                    }
                    else
                        shouldUpdateWeatherDataInDb = false;
                }
                else
                {
                    // With no device fix the saved location is downloaded for display, but the
                    // result is not stored.
                    weatherDataToReturn = downloadWeatherData(lastSavedLocation);
                    shouldUpdateWeatherDataInDb = false;
                }
            }
            else if (weatherDataToReturn.latitude != lastSavedLocation.first || weatherDataToReturn.longitude != lastSavedLocation.second)
            {
                weatherDataToReturn = downloadWeatherData(lastSavedLocation);
            }
            else
            {
                shouldUpdateWeatherDataInDb = false;
                weatherDataToReturn = weatherFromDb;
            }
        }

        return new Pair<WeatherData, Boolean>(weatherDataToReturn, shouldUpdateWeatherDataInDb);
    }

    /**
     * Stamps the download time, which the staleness checks compare against; a web failure
     * propagates as WeatherWebServiceException.
     */
    private WeatherData downloadWeatherData(Pair<Double, Double> lastSavedLocation) throws WeatherWebServiceException
    {
        WeatherData weatherFromInternet = m_WebSrv.getFullWeatherData(lastSavedLocation.first, lastSavedLocation.second);
        weatherFromInternet.downloaded = Calendar.getInstance();
        return weatherFromInternet;
    }

    /**
     * Looks up the hour item for the current UTC hour; the forecast must contain that hour. The
     * Fahrenheit path truncates, so 75.9 becomes 75.
     */
    public int getCurrentTemperature(WeatherData weatherData, TemperatureType temperatureType)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        HourlyWeatherDataItem hourData = getHourlyWeatherDataItem(weatherData, calendar);

        if (temperatureType == TemperatureType.Celsius)
            return FahrenheitToCelcius(hourData.temperature);

        return (int) hourData.temperature;
    }

    /**
     * The calendar is matched field by field against UTC item times, so it should be a UTC
     * calendar.
     */
    public int getTemperatureForHour(WeatherData weatherData, TemperatureType temperatureType, Calendar calendar)
    {
        HourlyWeatherDataItem hourData = getHourlyWeatherDataItem(weatherData, calendar);

        if (temperatureType == TemperatureType.Celsius)
            return FahrenheitToCelcius(hourData.temperature);

        return (int) hourData.temperature;
    }

    /**
     * Uses the day's maximum; the calendar's date is matched against days in the data's own time
     * zone.
     */
    public int getMaxTemperatureForDay(WeatherData weatherData, TemperatureType temperatureType, Calendar calendar)
    {
        DailyWeatherDataItem hourData = getDailyWeatherData(weatherData, calendar);

        if (temperatureType == TemperatureType.Celsius)
            return FahrenheitToCelcius(hourData.temperatureMax);

        return (int) hourData.temperatureMax;
    }

    /**
     * The current icon passes true to the icon provider, while the hour and day lookups pass
     * false.
     */
    public int getCurrentWeatherIcon(WeatherData weatherData)
    {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        HourlyWeatherDataItem hourData = getHourlyWeatherDataItem(weatherData, calendar);

        return m_WeatherIconProvider.getIconIdForName(hourData.icon, true);
    }

    public int getWeatherIconForHour(WeatherData weatherData, Calendar calendar)
    {
        HourlyWeatherDataItem hourData = getHourlyWeatherDataItem(weatherData, calendar);

        return m_WeatherIconProvider.getIconIdForName(hourData.icon, false);
    }

    public int getWeatherIconForDay(WeatherData weatherData, Calendar calendar)
    {
        DailyWeatherDataItem hourData = getDailyWeatherData(weatherData, calendar);

        return m_WeatherIconProvider.getIconIdForName(hourData.icon, false);
    }

    /**
     * Compares year, month, day and hour of baseCalendar, read in its own zone, with each item's
     * time read in UTC. It returns the first match, or null when none matches. Item times are
     * seconds since the epoch, hence the factor of 1000.
     */
    public HourlyWeatherDataItem getHourlyWeatherDataItem(WeatherData weatherData, Calendar baseCalendar)
    {
        int year = baseCalendar.get(Calendar.YEAR);
        int month = baseCalendar.get(Calendar.MONTH);
        int day = baseCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = baseCalendar.get(Calendar.HOUR_OF_DAY);

        HourlyWeatherDataItem hourData;

        for (int i = 0; i < weatherData.hourly.data.size(); i++)
        {
            hourData = weatherData.hourly.data.get(i);

            Calendar itemCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            itemCalendar.setTimeInMillis((long) weatherData.hourly.data.get(i).time * 1000L);

            if (itemCalendar.get(Calendar.YEAR) == year &&
                    itemCalendar.get(Calendar.MONTH) == month &&
                    itemCalendar.get(Calendar.DAY_OF_MONTH) == day &&
                    itemCalendar.get(Calendar.HOUR_OF_DAY) == hour)
            {
                return hourData;
            }
        }

        return null;
    }

    /**
     * Matches on the date alone, reading item times in weatherData.timezone. It returns the first
     * matching day, or null.
     */
    public DailyWeatherDataItem getDailyWeatherData(WeatherData weatherData, Calendar baseCalendar)
    {
        DailyWeatherDataItem dailyData;

        for (int i = 0; i < weatherData.daily.data.size(); i++)
        {
            Calendar itemCalendar = Calendar.getInstance(TimeZone.getTimeZone(weatherData.timezone));
            itemCalendar.setTimeInMillis((long) weatherData.daily.data.get(i).time * 1000L);

            if (baseCalendar.get(Calendar.YEAR) == itemCalendar.get(Calendar.YEAR) &&
                    baseCalendar.get(Calendar.MONTH) == itemCalendar.get(Calendar.MONTH) &&
                    baseCalendar.get(Calendar.DAY_OF_MONTH) == itemCalendar.get(Calendar.DAY_OF_MONTH))
            {
                dailyData = weatherData.daily.data.get(i);
                return dailyData;
            }
        }

        return null;
    }

    /**
     * One mile per hour is 0.44704 m/s, so 10 mph becomes about 4.47 m/s.
     */
    private final float mphToMps = 0.44704f; //MPH to meter per second
    /**
     * Inches to millimetres; 0.02 in/h becomes 0.508 mm.
     */
    private final float inchToMmm = 25.4f;
    /**
     * Scales a daily per-hour precipitation intensity to a whole-day total.
     */
    private final int hours_in_day = 24;

    /**
     * Builds one row per hourly item from the start hour on, adding sunrise, sunset and noon rows
     * after their hour. currentItemCalendar is changed in place, one hour per item, so it must
     * start at the first item's time for labels and UV lookups to line up.
     */
    public ArrayList<WeatherHourInfo> getHourInfoList(WeatherData weatherData, ArrayList<UVDataInfo> uvData, Calendar startDateTimeCalendar, Calendar currentItemCalendar, TemperatureType temperatureType, UvDataType uvDataType)
    {
        HourlyWeatherDataItem hourlyData;

        ArrayList<WeatherHourInfo> weatherHourInfoList = new ArrayList<WeatherHourInfo>();

        for (int i = 0; i < weatherData.hourly.data.size(); i++) {

            hourlyData = weatherData.hourly.data.get(i);

            SimpleDateFormat hourPrintFormat = new SimpleDateFormat("yyyy-MM-dd HH");

            hourPrintFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The start is formatted in UTC, the same zone as the item string it is compared with.
            String localStartDateTimeFormat = hourPrintFormat.format(startDateTimeCalendar.getTime());

            Calendar utcOutDateCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcOutDateCalendar.setTimeInMillis((long) hourlyData.time * 1000L);
            hourPrintFormat.setCalendar(utcOutDateCalendar);
            String utcCompareFormat = hourPrintFormat.format(utcOutDateCalendar.getTime());

            // Zero-padded "yyyy-MM-dd HH" strings sort like the times they show, so this keeps
            // items from the start hour on. The start and the item are both formatted in UTC.
            if (utcCompareFormat.compareTo(localStartDateTimeFormat) >= 0)
            {
                // The UV day is chosen by the date of currentItemCalendar in its own zone, not by
                // the UTC item time.
                UVDataInfo uvDataInfoForCurrentDay = getCurrentUvDataInfo(uvData, currentItemCalendar);

                WeatherHourInfo h = new WeatherHourInfo();

                SimpleDateFormat format = new SimpleDateFormat("HH");
                format.setCalendar(currentItemCalendar);

                // The displayed hour comes from currentItemCalendar, so rows show hours in that
                // calendar's zone.
                h.Hour = Integer.parseInt(format.format(currentItemCalendar.getTime()));
                h.time = hourlyData.time;
                // utcOutDateCalendar is UTC, which is what getHourlyWeatherDataItem needs to find
                // this same item.
                h.Icon = getWeatherIconForHour(weatherData, utcOutDateCalendar);
                h.Temp = temperatureType == TemperatureType.Fahrenheit ? hourlyData.temperature : FahrenheitToCelcius(hourlyData.temperature);
                h.WindBearing = hourlyData.windBearing;
                h.windSpeed = hourlyData.windSpeed * mphToMps;
                h.Type = WeatherHourInfo.InfoType.hour;
                h.TimeString = extractDateTimeString(hourlyData.time, "HH:mm", weatherData.timezone);

                // Inches per hour times 25.4; 0.002 in gives 0.0508 mm, which passes the 0.05 mm
                // threshold and shows as "0.05 mm".
                if (hourlyData.precipIntensity * inchToMmm >= 0.05)
                    h.ExtraInfo = getPercipText(hourlyData.precipIntensity * inchToMmm);
                else
                    h.ExtraInfo = null;

                // Probability is a 0–1 fraction; 0.05 gives "5 %", and anything below that is
                // hidden.
                if (hourlyData.precipProbability * 100 >= 5)
                    h.RainProbability = String.format("%.0f %%", hourlyData.precipProbability * 100);
                else
                    h.RainProbability = null;

                // Rain amount and probability are shown together or not at all.
                if (h.ExtraInfo == null || h.RainProbability == null)
                {
                    h.RainProbability = null;
                    h.ExtraInfo = null;
                }

                // Without UV data for that day the row's Uv stays null.
                if (uvDataInfoForCurrentDay != null)
                    h.Uv = (float) m_UvService.getUvIndexForHour(uvDataInfoForCurrentDay, uvDataType, currentItemCalendar);
                else
                    h.Uv = null;

                weatherHourInfoList.add(h);

                // Event rows are appended right after their hour row, so they appear beneath it.
                insertSpecialEvents(weatherData, uvDataInfoForCurrentDay, hourlyData, weatherHourInfoList, uvDataType);
            }

            // Advances for skipped items too, keeping the calendar in step with the item index.
            currentItemCalendar.add(Calendar.HOUR, 1);
        }

        return weatherHourInfoList;
    }

    /**
     * Precision shrinks as the amount grows: 123.4 gives "123 mm", 12.34 gives "12.3 mm", and
     * 1.234 gives "1.23 mm".
     */
    private String getPercipText(float percipMMM)
    {
        if(percipMMM >= 100)
            return String.format("%.0f mm", percipMMM);
        else if(percipMMM >= 10)
            return String.format("%.1f mm", percipMMM);
        else
            return String.format("%.2f mm", percipMMM);
    }

    /**
     * Uses the daily item for the hour's local date, which must exist. A sunrise or sunset row is
     * added when it falls in the same local hour as this item. A noon row is added when
     * LocalNoonTimeLocalTime starts with the same "yyyy-MM-dd HH" text.
     */
    private void insertSpecialEvents(WeatherData weatherData, UVDataInfo uvDataInfo, HourlyWeatherDataItem hourlyData, ArrayList<WeatherHourInfo> weatherHourInfoList, UvDataType uvDataType)
    {
        Calendar localDataCalendar = Calendar.getInstance(TimeZone.getTimeZone(weatherData.timezone));
        localDataCalendar.setTimeInMillis((long) hourlyData.time * 1000L);

        DailyWeatherDataItem dailyWeatherDataItem = getDailyWeatherData(weatherData, localDataCalendar);

        if (isTheSameHourOfDay(hourlyData.time, dailyWeatherDataItem.sunriseTime, weatherData.timezone))
        {
            WeatherHourInfo sunriseType = new WeatherHourInfo();
            sunriseType.Type = WeatherHourInfo.InfoType.sunrise;
            sunriseType.Icon = m_WeatherIconProvider.getIconIdForName("sunrise");
            sunriseType.TimeString = extractDateTimeString(dailyWeatherDataItem.sunriseTime, "HH:mm", weatherData.timezone);

            weatherHourInfoList.add(sunriseType);
        }

        if (isTheSameHourOfDay(hourlyData.time, dailyWeatherDataItem.sunsetTime, weatherData.timezone))
        {
            WeatherHourInfo sunsetType = new WeatherHourInfo();
            sunsetType.Type = WeatherHourInfo.InfoType.sunset;
            sunsetType.Icon = m_WeatherIconProvider.getIconIdForName("sunset");
            sunsetType.TimeString = extractDateTimeString(dailyWeatherDataItem.sunsetTime, "HH:mm", weatherData.timezone);

            weatherHourInfoList.add(sunsetType);
        }

        if (uvDataInfo != null && extractDateTimeString(hourlyData.time, "yyyy-MM-dd HH", weatherData.timezone).equals(uvDataInfo.LocalNoonTimeLocalTime.substring(0, 13)))
        {
            WeatherHourInfo noonType = new WeatherHourInfo();
            noonType.Type = WeatherHourInfo.InfoType.noon;
            noonType.Icon = m_WeatherIconProvider.getIconIdForName("noon");
            // Characters 11 to 15 of a "yyyy-MM-dd HH:mm" string are the "HH:mm" part.
            noonType.TimeString = uvDataInfo.LocalNoonTimeLocalTime.substring(11, 16);
            // The noon row carries the day's maximum UV, not an hourly value.
            noonType.Uv = (float) m_UvService.getMaxUv(uvDataInfo.Data, uvDataType);

            weatherHourInfoList.add(noonType);
        }
    }

    /**
     * Compares date and hour in the data's zone, so the same hour on different days does not
     * match.
     */
    private boolean isTheSameHourOfDay(long Time1, long Time2, String timezone)
    {
        return extractDateTimeString(Time1, "yyyy-MM-dd HH", timezone).equals(extractDateTimeString(Time2, "yyyy-MM-dd HH", timezone));
    }

    /**
     * Builds day rows only for days strictly after the start date and stops at maxDays. The start
     * date is formatted in the start calendar's zone, and item dates in the data's zone. With
     * maxDays of zero or less the list is never cut.
     */
    public ArrayList<WeatherDayInfo> getDayInfoList(WeatherData weatherData, ArrayList<UVDataInfo> uvData, Calendar startDateTimeCalendar, TemperatureType temperatureType, UvDataType uvDataType, int maxDays)
    {
        ArrayList<WeatherDayInfo> weatherDayInfoList = new ArrayList<WeatherDayInfo>();

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

        dateFormatter.setCalendar(startDateTimeCalendar);
        String startDate = dateFormatter.format(startDateTimeCalendar.getTime());

        DailyWeatherDataItem dailyData;

        for (int i = 0; i < weatherData.daily.data.size(); i++)
        {
            dailyData = weatherData.daily.data.get(i);

            Calendar utcDateTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utcDateTimeCalendar.setTimeInMillis((long)dailyData.time * 1000L);

            Calendar localDateTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone(weatherData.timezone));
            localDateTimeCalendar.setTimeInMillis((long)dailyData.time * 1000L);

            dateFormatter.setCalendar(localDateTimeCalendar);
            String nextDate = dateFormatter.format(localDateTimeCalendar.getTime());

            if(nextDate.compareTo(startDate) > 0)
            {
                UVDataInfo uvDataInfoForCurrentDay = getCurrentUvDataInfo(uvData, localDateTimeCalendar);

                WeatherDayInfo d = new WeatherDayInfo();
                d.DayIndex = Utils.getWeekDayCommonIndex(localDateTimeCalendar);
                d.WindBearing = dailyData.windBearing;
                d.windSpeed = dailyData.windSpeed * mphToMps;
                d.Icon = getWeatherIconForDay(weatherData, localDateTimeCalendar);

                // Same 5 % threshold as the hourly rows.
                if (dailyData.precipProbability * 100 >= 5)
                    d.RainProbability = String.format("%.0f %%", dailyData.precipProbability * 100);
                else
                    d.RainProbability = null;

                // The threshold tests the hourly intensity, but the text shows a 24-hour total;
                // 0.01 in gives 0.254 mm × 24 = 6.096, shown as "6.10 mm".
                if (dailyData.precipIntensity * inchToMmm >= 0.05)
                    d.ExtraInfo = getPercipText(dailyData.precipIntensity * inchToMmm * hours_in_day);
                else
                    d.ExtraInfo = null;

                if (d.ExtraInfo == null || d.RainProbability == null)
                {
                    d.RainProbability = null;
                    d.ExtraInfo = null;
                }

                // The day's UV lookup only gates the value; the maximum is computed from the full
                // UV list for that date.
                if (uvDataInfoForCurrentDay != null)
                    d.Uv = (float) m_UvService.getMaxUvForDay(uvData, uvDataType, localDateTimeCalendar);
                else
                    d.Uv = null;

                // Daily rows show the maximum temperature.
                d.Temp = temperatureType == TemperatureType.Fahrenheit ? dailyData.temperatureMax : FahrenheitToCelcius(dailyData.temperatureMax);

                weatherDayInfoList.add(d);

                if (weatherDayInfoList.size() == maxDays)
                    return weatherDayInfoList;
            }
        }

        return weatherDayInfoList;
    }

    /**
     * Matches UVDataInfo.Date against the calendar's "yyyy-MM-dd" in its own zone. It returns the
     * first match, or null for no match or an empty list.
     */
    private UVDataInfo getCurrentUvDataInfo(ArrayList<UVDataInfo> uvData, Calendar dateTimeCalendar)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateFormat.setCalendar(dateTimeCalendar);

        String currentDate = dateFormat.format(dateTimeCalendar.getTime());

        for(int j = 0; j < uvData.size(); j++)
        {
            UVDataInfo uvDataInfoForCurrentDay = uvData.get(j);

            if (currentDate.equals(uvDataInfoForCurrentDay.Date))
                return uvDataInfoForCurrentDay;
        }

        return null;
    }

    /**
     * time is in seconds. An unknown zone id makes TimeZone.getTimeZone fall back to GMT.
     */
    private String extractDateTimeString(long time, String format, String timezone)
    {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
        c.setTimeInMillis((long)time * 1000L);

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setCalendar(c);

        return sdf.format(c.getTime());
    }

    public int FahrenheitToCelcius(float temperature)
    {
        // Truncates toward zero: 75°F gives 23.88, returned as 23; 30°F gives −1.11, returned as
        // −1.
        return (int)((temperature - 32) / (9.0 / 5.0));
    }

    /**
     * Reads the saved location again. If none is set, it reports NoLocationAvaliableEception
     * through onError, which fails the zip. Otherwise it emits the reuse-or-download decision and
     * completes. Download failures also go to onError.
     */
    private void handleWeatherDataForSubscriber(Subscriber<? super Pair<WeatherData, Boolean>> subscriber, WeatherData weatherData)
    {
        try {

            Pair<Double, Double> lastSavedLocation = m_UserRepository.getLastSavedLocation();

            if (lastSavedLocation.first == 0.0 && lastSavedLocation.second == 0.0)
            {
                subscriber.onError(new NoLocationAvaliableEception());
            }
            else
            {
                subscriber.onNext(getWeatherData(weatherData, lastSavedLocation));
                subscriber.onCompleted();
            }

        } catch (WeatherWebServiceException ex) {
            subscriber.onError(ex);
        }
    }
}
