/*
 * Supplies UV forecast data by combining a local store, a web service client and the user's saved
 * or device location. The observe methods and forceDownloadUvData wrap their work in an RxJava
 * Observable that runs on a new thread and delivers to the main thread, while
 * handleUvDataForWeatherScreen runs on the caller's thread. The central decision is in
 * tryUpdateUvData, which either keeps cached data or downloads it based on age, per-entry validity
 * and location. It returns a Boolean telling the caller whether the store should be replaced.
 * Entries created longer ago than a configured number of minutes count as invalid and are reported
 * through InvalidUvDataException together with the remaining valid entries. A location of exactly
 * (0, 0) is treated as no location.
 */
package com.dallero.domain.services.uv;

import android.content.Context;
import android.support.v4.util.Pair;

import com.dorsalor.suncoach.R;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.entity.uv.UvDataType;
import com.dallero.data.entity.weather.WeatherData;
import com.dallero.data.exception.uv.UvWebServiceException;
import com.dallero.data.net.uv.UvWebServiceClient;
import com.dallero.data.repository.UserRepository;
import com.dallero.data.repository.UvRepository;
import com.dallero.domain.exception.InvalidUvDataException;
import com.dallero.domain.exception.NoLocationAvaliableEception;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.domain.services.location.LocationService;
import com.dallero.presenter.common.ThreadProvider;
import com.dallero.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import rx.Observable;
import rx.Subscriber;

public class UvService {

    /**
     * Used to read the integer resources that set the age limits and the follow-me distance limit.
     */
    private Context m_Context;
    private UserRepository m_UserRepository;
    private UvRepository m_UvRepository;
    private UvWebServiceClient m_UvWebServiceClient;
    private LocationService m_LocationService;
    private UvCalculator m_UvCalculator;
    /**
     * Supplies both schedulers: the worker thread for subscribeOn and the main thread for
     * observeOn.
     */
    private IThreadProvider m_ThreadProvider;

    /**
     * Builds its own repository, client, location service and calculator instances, so two
     * UvService objects share only what the underlying store shares.
     */
    public UvService(Context context) {
        m_Context = context;
        m_UserRepository = new UserRepository(m_Context);
        m_UvRepository = new UvRepository(m_Context);

        m_UvWebServiceClient = new UvWebServiceClient(m_Context);
        m_LocationService = new LocationService();
        m_UvCalculator = new UvCalculator();
        m_ThreadProvider = new ThreadProvider();
    }

    /**
     * Passing null as the cached list makes tryUpdateUvData always download for the given
     * position. On success the store is replaced and the list is emitted. On either exception the
     * store is left untouched and the subscriber gets onError.
     */
    public void observeUvDataForNewLocation(Subscriber uvSubscriber, final Pair<Double, Double> position) {
        Observable.create(new Observable.OnSubscribe<ArrayList<UVDataInfo>>() {
            @Override
            public void call(Subscriber<? super ArrayList<UVDataInfo>> subscriber) {
                Pair<ArrayList<UVDataInfo>, Boolean> result = null;
                try {
                    result = tryUpdateUvData(null, position);
                    deleteAllUVDataInfo();
                    updateUvData(result.first);
                } catch (UvWebServiceException e) {
                    subscriber.onError(e);
                    return;
                } catch (InvalidUvDataException e) {
                    subscriber.onError(e);
                    return;
                }
                subscriber.onNext(result.first);
                subscriber.onCompleted();
            }
        })
            .subscribeOn(m_ThreadProvider.newThread())
            .observeOn(m_ThreadProvider.mainThread())
            .subscribe(uvSubscriber);
    }


    /**
     * The saved location is used, falling back to the device location when nothing is saved.
     * Cached data of the requested day type is refreshed only when tryUpdateUvData decides so.
     */
    public void observeUvData(Subscriber<ArrayList<UVDataInfo>> uvSubscriber, final UvDayType uvDataType) {
        Observable.create(new Observable.OnSubscribe<ArrayList<UVDataInfo>>() {
            @Override
            public void call(Subscriber<? super ArrayList<UVDataInfo>> subscriber) {
                Pair<ArrayList<UVDataInfo>, Boolean> result = null;

                try {
                    Pair<Double, Double> lastSavedLocation = m_UserRepository.getLastSavedLocation();
                    // (0, 0) means nothing is saved yet, so the device position is fetched and
                    // persisted before it is used.
                    if (lastSavedLocation.first == 0 && lastSavedLocation.second == 0) {
                        lastSavedLocation = m_UserRepository.getUsersDeviceCurrentLocation();
                        m_UserRepository.updateLastSavedLocation(lastSavedLocation);
                    }

                    // Repeated after the fallback because the device location itself may be null
                    // or (0, 0).
                    if ((lastSavedLocation == null) || (lastSavedLocation.first == 0 && lastSavedLocation.second == 0)) {
                        // location was 0
                        subscriber.onError(new NoLocationAvaliableEception());
                        return;
                    }

                    ArrayList<UVDataInfo> uvDataLst = getUvFromDb(uvDataType);
                    result = tryUpdateUvData(uvDataLst, lastSavedLocation);
                    // Only a list that came from a download replaces the store; unchanged cached
                    // data is not rewritten.
                    if (result.second) {
                        deleteAllUVDataInfo();
                        updateUvData(result.first);
                    }

                } catch (UvWebServiceException e) {
                    subscriber.onError(e);
                    return;
                } catch (InvalidUvDataException e) {

                    // The flag is true only when the data was just downloaded, so the valid part
                    // of a fresh download is still stored before the error is reported. Stale
                    // cached data is left as it was.
                    if (e.FilteredUvDataLst.second) {

                        deleteAllUVDataInfo();
                        updateUvData(e.FilteredUvDataLst.first);
                    }

                    subscriber.onError(e);
                    return;

                }
                subscriber.onNext(result.first);
                subscriber.onCompleted();
            }
        })
            .subscribeOn(m_ThreadProvider.newThread())
            .observeOn(m_ThreadProvider.mainThread())
            .subscribe(uvSubscriber);
    }

    /**
     * Downloads for the saved location regardless of cache age. Only completion or an error is
     * signalled and no list is emitted, so subscribers must read the store afterwards.
     */
    public void forceDownloadUvData(Subscriber dataSubscriber) {

        Observable.create(new Observable.OnSubscribe<ArrayList<UVDataInfo>>() {
            @Override
            public void call(Subscriber<? super ArrayList<UVDataInfo>> subscriber) {

                Pair<Double, Double> lastSavedLocation = m_UserRepository.getLastSavedLocation();

                if ((lastSavedLocation.first == 0 && lastSavedLocation.second == 0)) {
                    // location was 0
                    subscriber.onError(new NoLocationAvaliableEception());
                    subscriber.onCompleted();
                    return;
                }

                try {
                    ArrayList<UVDataInfo> uvData  = downloadUvData(lastSavedLocation);
                    deleteAllUVDataInfo();
                    updateUvData(uvData);

                } catch (UvWebServiceException e) {
                    subscriber.onError(e);
                    return;
                }

                subscriber.onCompleted();
            }
        })
            .subscribeOn(m_ThreadProvider.newThread())
            .observeOn(m_ThreadProvider.mainThread())
            .subscribe(dataSubscriber);


    }

    public void observeDbUvData(Subscriber<ArrayList<UVDataInfo>> uvSubscriber, final Pair<Double, Double> lastSavedLocation,
                                 final UvDayType uvDataType) {
        Observable.create(new Observable.OnSubscribe<ArrayList<UVDataInfo>>() {
            @Override
            public void call(Subscriber<? super ArrayList<UVDataInfo>> subscriber) {

                ArrayList<UVDataInfo> uvDataLst = getUvFromDb(uvDataType);

                // An empty store emits null rather than an empty list. If any entry is invalid,
                // the error carries the valid entries with a false flag because nothing was
                // downloaded.
                if (uvDataLst == null || uvDataLst.size() == 0 || isAnyUvDataInfoInvalid(uvDataLst) == null) {
                    subscriber.onNext((uvDataLst == null || uvDataLst.size() == 0) ? null : uvDataLst);
                    subscriber.onCompleted();
                } else {
                    subscriber.onError(new InvalidUvDataException(isAnyUvDataInfoInvalid(uvDataLst), new Pair<ArrayList<UVDataInfo>, Boolean>(filterInvalidUvData(uvDataLst), false)));
                    return;
                }
            }
        })
            .subscribeOn(m_ThreadProvider.newThread())
            .observeOn(m_ThreadProvider.mainThread())
            .subscribe(uvSubscriber);
    }

    /**
     * Runs synchronously on the calling thread and never writes to the store. The Boolean in the
     * emitted pair tells the receiver whether the list is newly downloaded.
     */
    public void handleUvDataForWeatherScreen(Subscriber<? super Pair<ArrayList<UVDataInfo>, Boolean>> subscriber, WeatherData newDataForLaterDownload, UvDayType uvDataType) {
        Pair<ArrayList<UVDataInfo>, Boolean> result = null;
        ArrayList<UVDataInfo> uvDataLst;

        Pair<Double, Double> lastSavedLocation = m_UserRepository.getLastSavedLocation();

        if (lastSavedLocation.first == 0 && lastSavedLocation.second == 0) {
            subscriber.onError(new NoLocationAvaliableEception());
            subscriber.onCompleted();
            return;
        }

        try {

            // Only null-ness is checked: null forces a download, and any non-null value lets
            // cached data be reused when it is still fresh.
            if (newDataForLaterDownload == null) {
                result = tryUpdateUvData(null, lastSavedLocation);
            } else {
                //try load data from db
                //if data in db are old then update with new
                uvDataLst = getUvFromDb(uvDataType);
                result = tryUpdateUvData(uvDataLst, lastSavedLocation);
            }


        } catch (UvWebServiceException e) {
            subscriber.onError(e);
            return;
        } catch (InvalidUvDataException e) {
            // Invalid entries are not an error here; the subscriber receives the filtered valid
            // entries and the update flag instead.
            result = e.FilteredUvDataLst;
        }

        subscriber.onNext(result);
        subscriber.onCompleted();
    }

    public void deleteAllUVDataInfo() {
        m_UvRepository.deleteAllUVDataInfo();
    }

    /**
     * Treats the first element as today's entry; an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public double getCurrentUvIndex(ArrayList<UVDataInfo> uvData, Calendar currentTime, UvDataType uvDataType) {

        double currentUv = 0;
        UVDataInfo todaysUvData = uvData.get(0);
        currentUv = m_UvCalculator.getUvIndex(todaysUvData, currentTime, uvDataType);


        return currentUv;
    }

    public double getUvIndexForHour(UVDataInfo uvDataInfo, UvDataType uvDataType, Calendar time) {
        double currentUv = 0;
        currentUv = m_UvCalculator.getUvIndex(uvDataInfo, time, uvDataType);
        return currentUv;
    }

    /**
     * Each entry's Date must equal the time formatted as yyyy-MM-dd exactly. The first match wins,
     * and no match returns 0.
     */
    public double getMaxUvForDay(ArrayList<UVDataInfo> uvDataLst, UvDataType uvDataType, Calendar time) {
        double maxUv = 0;
        UVDataInfo uvDataInfo = null;
        for (int i = 0; i < uvDataLst.size(); i++) {

            uvDataInfo = uvDataLst.get(i);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String declaredDate = formatter.format(time.getTime());
            if (uvDataInfo.Date.equals(declaredDate)) {
                maxUv = getMaxUv(uvDataInfo.Data, uvDataType);
                break;
            }
        }
        return maxUv;
    }

    /**
     * Clears the store itself before adding the entries in list order, so it can be called without
     * a preceding delete.
     */
    public void updateUvData(ArrayList<UVDataInfo> uvData) {
        m_UvRepository.deleteAllUVDataInfo();
        for (int i = 0; i < uvData.size(); i++) {
            UVDataInfo uvDataInfo = uvData.get(i);
            m_UvRepository.addUVDataInfo(uvDataInfo);
        }
    }

    public ArrayList<UVDataInfo> getUvFromDb(UvDayType uvDayType) {
        UVDataInfo uvDataInfo;
        ArrayList<UVDataInfo> uvDataLst = new ArrayList<>();
        Calendar calendarCurrent = null;

        // todayOnly looks up the current local date string and adds whatever the repository
        // returns for it. fiveDays returns whatever the store holds.
        switch (uvDayType) {
            case todayOnly:
                calendarCurrent = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                String formatedCurrentDateTime = formatter.format(calendarCurrent.getTime());
                uvDataInfo = m_UvRepository.getUVDataInfo(formatedCurrentDateTime);
                uvDataLst.add(uvDataInfo);
                break;

            case fiveDays:
                uvDataLst = m_UvRepository.getAllUVDataInfos();
                break;
        }

        return uvDataLst;
    }

    /**
     * Returns null rather than an empty list when every entry is valid, and callers test for null.
     * A new UTC calendar is made per entry because isUvDataInfoInvalid shifts the calendar it
     * receives.
     */
    public ArrayList<String> isAnyUvDataInfoInvalid(ArrayList<UVDataInfo> uvDataLst) {
        Calendar invalidTime;
        ArrayList<String> invalidUvDays = null;
        for (int i = 0; i < uvDataLst.size(); i++) {
            invalidTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            if (isUvDataInfoInvalid(invalidTime, uvDataLst.get(i))) {
                if (invalidUvDays == null) {
                    invalidUvDays = new ArrayList<String>();
                }
                invalidUvDays.add(uvDataLst.get(i).UVCreatedLocalTime);
            }
        }
        return invalidUvDays;
    }


    /**
     * Uses contains, so a shorter string matches the first entry whose Date includes it, not only
     * an exact date.
     */
    public UVDataInfo getUvDataInfoForDay(ArrayList<UVDataInfo> uvDataLst, String uvDateTime) {

        UVDataInfo uvData = null;
        for (int i = 0; i < uvDataLst.size(); i++) {
            if (uvDataLst.get(i).Date.contains(uvDateTime)) {
                uvData = uvDataLst.get(i);
                break;
            }
        }

        return uvData;
    }


    /**
     * Example: with uvDataInvalidMinutes at 180 and the current time at 12:00 UTC, the cutoff is
     * 09:00. An entry created at 08:30 is invalid and one created at 09:30 is valid. An entry
     * created exactly at the cutoff is valid, because compareTo must be positive.
     */
    public boolean isUvDataInfoInvalid(Calendar currentTime, UVDataInfo uvDataToTest) {
        Calendar currentTimeUvData = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // Modifies the caller's Calendar in place, which is why callers pass a fresh instance for
        // each test.
        currentTime.add(Calendar.MINUTE, m_Context.getResources().getInteger(R.integer.uvDataInvalidMinutes) * (-1));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            currentTimeUvData.setTime(sdf.parse(uvDataToTest.UVCreatedLocalTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return currentTime.compareTo(currentTimeUvData) > 0;
    }

    /**
     * Keeps valid entries in their original order and returns an empty list, never null, when none
     * are valid.
     */
    public ArrayList<UVDataInfo> filterInvalidUvData(ArrayList<UVDataInfo> uvDataLst) {
        Calendar validTime;
        ArrayList<UVDataInfo> validUvDataLst = new ArrayList<>();
        for (int i = 0; i < uvDataLst.size(); i++) {
            validTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            if (!isUvDataInfoInvalid(validTime, uvDataLst.get(i))) {
                validUvDataLst.add(uvDataLst.get(i));
            }
        }
        return validUvDataLst;
    }

    /**
     * Returns 0 for a null or empty list. The comparison is strict, so ties keep the earliest
     * element; for values 3, 5, 5 the first 5 is chosen. The data type selects the clear-sky or
     * cloud-corrected field for both the comparison and the result.
     */
    public double getMaxUv(ArrayList<UVData> uvDataLst, UvDataType uvDataType) {
        double maxUv = 0;
        if (uvDataLst != null && uvDataLst.size() > 0) {
            UVData maxuvData = uvDataLst.get(0);
            for (int i = 0; i < uvDataLst.size(); i++) {
                if ((uvDataType == UvDataType.clearSky ? uvDataLst.get(i).UvClearSky : uvDataLst.get(i).UvCloudCorrected) >
                    (uvDataType == UvDataType.clearSky ? maxuvData.UvClearSky : maxuvData.UvCloudCorrected)) {
                    //uv index is higher than max uv from previous hours
                    maxuvData = uvDataLst.get(i);
                }
            }

            maxUv = (uvDataType == UvDataType.clearSky ? maxuvData.UvClearSky : maxuvData.UvCloudCorrected);
        }
        return maxUv;
    }

    /**
     * With no cached data it downloads. With stale or invalid cached data it downloads. Otherwise
     * it decides by location: in follow-me mode by distance from the device, and otherwise by
     * exact match with the saved location. The returned flag is true exactly when a download
     * happened.
     */
    private Pair<ArrayList<UVDataInfo>, Boolean> tryUpdateUvData(ArrayList<UVDataInfo> uvData, Pair<Double, Double> lastSavedLocation) throws UvWebServiceException, InvalidUvDataException {
        Pair<ArrayList<UVDataInfo>, Boolean> result;
        ArrayList<UVDataInfo> uvDataLst;
        Pair<Double, Double> deviceLocation;
        boolean isDbDataOlderThanConfiguredTime;
        boolean isNewLocationFartherFromLastReadingThanConfiguredLimit;
        boolean isMyLocationEnabled;
        Calendar uvDataLastRefreshTime;
        Calendar currentTime;
        // Filled by distanceBetween; only index 0, the distance in metres, is read.
        float[] results = new float[]{0, 0, 0};//0 - distance, 1 - initialBearing, 2 - finalBearing
        currentTime = Calendar.getInstance();
        boolean shouldUVDataBeUpdated;
        if (uvData == null || uvData.size() == 0) {
            // no cached Uv data - download it from web service
            uvDataLst = downloadUvData(lastSavedLocation);
            shouldUVDataBeUpdated = true;
        } else {

            // Age is judged only by the first entry's Downloaded time.
            uvDataLastRefreshTime = Utils.parseToCalendarWithTime(uvData.get(0).Downloaded);

            // current time minus the configured max age of the data
            currentTime.add(Calendar.MINUTE, m_Context.getResources().getInteger(R.integer.uvDataTooOldMinutes) * (-1));


            // Example: with uvDataTooOldMinutes at 60, a download at 10:00 and the current time at
            // 11:05, the cutoff is 10:05, so the data counts as old and is re-downloaded.
            isDbDataOlderThanConfiguredTime = uvDataLastRefreshTime.compareTo(currentTime) < 0; //was downloaded > configured min ago
            boolean isAnyDataInvalid = isAnyUvDataInfoInvalid(uvData) != null;

            if (isDbDataOlderThanConfiguredTime || isAnyDataInvalid) {

                //download
                uvDataLst = downloadUvData(lastSavedLocation);
                shouldUVDataBeUpdated = true;
            } else {

                // When the user follows their own location, the device position is compared with
                // where the cached data was taken instead of with the saved location.
                isMyLocationEnabled = m_UserRepository.useMyLocation();

                if (isMyLocationEnabled) {

                    deviceLocation = m_UserRepository.getUsersDeviceCurrentLocation();

                    if (deviceLocation != null) {

                        m_LocationService.distanceBetween(deviceLocation.first, deviceLocation.second,
                            uvData.get(0).Latitude, uvData.get(0).Longitude, results);

                        // Metres are divided by 1000 to get km. For example, 12500 m gives 12.5,
                        // which exceeds a limit of 10 and triggers a download.
                        isNewLocationFartherFromLastReadingThanConfiguredLimit = results[0] / 1000 > m_Context.getResources().getInteger(R.integer.followMeMaxReadingDistanceKm);//distnce is [m]

                        if (isNewLocationFartherFromLastReadingThanConfiguredLimit) {

                            //download
                            uvDataLst = downloadUvData(deviceLocation);
                            // The device position becomes the saved location so later calls
                            // request data for it.
                            m_UserRepository.updateLastSavedLocation(deviceLocation);
                            shouldUVDataBeUpdated = true;
                        } else {
                            //don't download
                            uvDataLst = uvData;
                            shouldUVDataBeUpdated = false;
                        }

                    } else {
                        //localization service couldn't resolve location
                        uvDataLst = downloadUvData(lastSavedLocation);
                        shouldUVDataBeUpdated = true;
                    }

                } else {

                    // Uses exact double equality, so any change to the saved coordinates forces a
                    // download.
                    if (uvData.get(0).Latitude == lastSavedLocation.first && uvData.get(0).Longitude == lastSavedLocation.second) {

                        //don't download
                        uvDataLst = uvData;
                        shouldUVDataBeUpdated = false;
                    } else {
                        //download uv data
                        uvDataLst = downloadUvData(lastSavedLocation);
                        shouldUVDataBeUpdated = true;
                    }
                }
            }
        }

        // Freshly downloaded data is checked too, so a download can still end in
        // InvalidUvDataException carrying its valid part.
        ArrayList<String> invalidDays = isAnyUvDataInfoInvalid(uvDataLst);

        if (invalidDays != null) {
            throw new InvalidUvDataException(invalidDays, new Pair<ArrayList<UVDataInfo>, Boolean>(filterInvalidUvData(uvDataLst), shouldUVDataBeUpdated));
        }

        result = new Pair<ArrayList<UVDataInfo>, Boolean>(uvDataLst, shouldUVDataBeUpdated);

        return result;
    }

    /**
     * The month is incremented because Calendar.MONTH counts from zero. The pair's second element
     * is passed before its first. Any exception from the client is replaced by a new
     * UvWebServiceException without its cause.
     */
    private ArrayList<UVDataInfo> downloadUvData(Pair<Double, Double> lastSavedLocation) throws UvWebServiceException {
        ArrayList<UVDataInfo> uvDataLst;
        try {
            Calendar c = Calendar.getInstance();
            int day = c.get(Calendar.DAY_OF_MONTH);
            int month = (c.get(Calendar.MONTH) + 1);
            int year = c.get(Calendar.YEAR);
            uvDataLst = m_UvWebServiceClient.getUVData(lastSavedLocation.second, lastSavedLocation.first, day,
                month, year);
        } catch (Exception ex) {
            throw new UvWebServiceException();
        }
        return uvDataLst;
    }
}
