/*
 * Drives the UV and coin screen by getting five-day UV data, either through the UV service's
 * download path or from stored data for the last saved location. It picks the entry for the user's
 * algorithm day and combines it with user settings, account, coin readings and today's intervals
 * into a CoinInfo for ICoinView. Two subscriber classes receive the loads, calling handleData or
 * turning failures into IPydView messages, while a one-shot timer shows a loading message only if
 * a load outlasts a configured delay. Each explicit load, pause and destroy first cancels running
 * subscribers and the timer. resume also starts a download and, when the selected user has a coin,
 * reads firmware from or reconnects the SunSensePro service.
 */
package com.dallero.presenter.coin;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.Pair;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.entity.coin.IInterval;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.entity.uv.UvDataType;
import com.dallero.data.exception.uv.UvWebServiceException;
import com.dallero.data.repository.AccountRepository;
import com.dallero.data.repository.CoinIntervalRepository;
import com.dallero.data.repository.CoinReadingUVIRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.domain.entity.CoinInfo;
import com.dallero.domain.exception.InvalidUvDataException;
import com.dallero.domain.exception.NoLocationAvaliableEception;
import com.dallero.domain.services.common.IThreadProvider;
import com.dallero.domain.services.sunsensepro.CoinService;
import com.dallero.domain.services.sunsensepro.SunSenseProService;
import com.dallero.domain.services.user.UserService;
import com.dallero.domain.services.uv.UvDayType;
import com.dallero.domain.services.uv.UvService;
import com.dallero.presenter.common.DefaultSubscriber;
import com.dallero.presenter.common.IPresenter;
import com.dallero.presenter.common.ThreadProvider;
import com.dallero.presenter.pyd.IPydView;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.exceptions.Exceptions;
import rx.functions.Action1;

public class CoinPresenter implements IPresenter {

    private UserService m_UserService;
    private IThreadProvider m_ThreadProvider;
    private ICoinView m_View;
    private IPydView m_PydView;
    private UvService m_UvService;
    private AccountRepository m_AccountRepository;
    private CoinIntervalRepository m_CoinIntervalRepository;
    private CoinReadingUVIRepository m_CoinReadingUVIRepository;
    private DbUvDataSubscriber m_DbUvDataSubscriber;
    private UvDataSubscriber m_UvDataSubscriber;
    private Subscription m_SpinnerSubscription;
    private Observable<Long> m_SpinnerObservable;
    private Context m_Context;
    private CoinService m_CoinService;
    /**
     * Read once from shared preferences at construction, with an empty string when no user is
     * selected; resume's coin check uses it, whereas handleData asks UserService for the current
     * user.
     */
    private String mCurrentUserId;
    private SunSenseProService m_SunSenseProService;

    public CoinPresenter(Context context, ICoinView view, IPydView pydView) {
        m_Context = context;
        m_UserService = new UserService(m_Context);
        m_ThreadProvider = new ThreadProvider();
        m_AccountRepository = new AccountRepository(m_Context);
        m_UvService = new UvService(m_Context);
        this.m_View = view;
        m_PydView = pydView;
        m_CoinIntervalRepository = new CoinIntervalRepository(DataAccess.Database, m_Context, DorsalorApplication.LockDB);
        m_CoinReadingUVIRepository = new CoinReadingUVIRepository(DataAccess.Database, m_Context, DorsalorApplication.LockDB);
        m_CoinService = new CoinService(m_Context);
        mCurrentUserId =  new UtilsSharedPreferences(m_Context).getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID,"");
        // May be null, which resume checks before touching the service.
        m_SunSenseProService = DorsalorApplication.getServiceForUser(mCurrentUserId);
    }

    public void deleteIntervals(String userUUID) {
        Utils.log("Delete intervals for " + userUUID);
        m_CoinIntervalRepository.deleteCoinIntervals(userUUID);
    }

    /**
     * Replaces the stored intervals of the first interval's user: that user's rows are deleted
     * once, then every interval is added. Three intervals for one user give one delete and three
     * adds. An empty list touches nothing, and intervals of other users in a mixed list are added
     * without clearing theirs.
     */
    public void saveIntervals(ArrayList<IInterval> intervals) {
        if (intervals.size() > 0) {
            String userUUID = intervals.get(0).getUserUUID();
            Utils.log("Saving for user " + userUUID);
            m_CoinIntervalRepository.deleteCoinIntervals(userUUID);
        }
        for (IInterval interval : intervals) {
            m_CoinIntervalRepository.addCoinInterval(interval);
        }
    }

    public void saveEnvironment(int environment) {
        m_UserService.saveEnvironment(environment);
    }

    public void saveUVType(UvDataType uvDataType) {
        m_UserService.savePreferedUVDataType(uvDataType);
    }

    /**
     * Unlike loadUvData, this starts a download without cancelling earlier subscribers or arming
     * the spinner timer.
     */
    @Override
    public void resume() {
        m_UvDataSubscriber = new UvDataSubscriber();
        m_UvService.observeUvData(m_UvDataSubscriber, UvDayType.fiveDays);
        if(m_CoinService.GetCoinForUser(mCurrentUserId)!=null){
            if(m_SunSenseProService != null) {
                Utils.log("Connected " + m_SunSenseProService.isConnected());
                // A connected service reads its firmware version; otherwise the count is reset and
                // the application is asked to connect.
                if (m_SunSenseProService.isConnected())
                    m_SunSenseProService.readFirmwareVersion();
                else {
                    m_SunSenseProService.resetCount();
                    DorsalorApplication.connect(m_Context);
                }
            }
        }else{
            Utils.log("User has no coin");
        }
    }

    public  void loadUvData(){
        unsubscribe();
        showSpinner();
        // download latest uv data
        m_UvDataSubscriber = new UvDataSubscriber();
        m_UvService.observeUvData(m_UvDataSubscriber, UvDayType.fiveDays);
    }

    public  void loadUvDataFromDatabase(){

        // The last saved location selects which stored five-day data is queried.
        Pair<Double, Double> last_saved_location = m_UserService.getLastSavedLocation();

        // display Saved Data
        unsubscribe();
        showSpinner();
        m_DbUvDataSubscriber = new DbUvDataSubscriber();
        m_UvService.observeDbUvData(m_DbUvDataSubscriber, last_saved_location, UvDayType.fiveDays);
    }


    /**
     * Null checks cover fields not yet set before the first load, and isUnsubscribed checks make
     * repeated calls harmless.
     */
    private void unsubscribe(){
        unsubscribeSpinner();

        if (m_UvDataSubscriber != null && !m_UvDataSubscriber.isUnsubscribed())
            m_UvDataSubscriber.unsubscribe();
        if (m_DbUvDataSubscriber != null && !m_DbUvDataSubscriber.isUnsubscribed())
            m_DbUvDataSubscriber.unsubscribe();
    }

    @Override
    public void pause() {
        unsubscribe();
        // Cancelling the timer cannot remove a message it already showed, so pause hides it as
        // well.
        m_PydView.HideDataLoadingMessage();
    }

    @Override
    public void destroy() {
        unsubscribe();
    }

    private void unsubscribeSpinner(){
        if (m_SpinnerSubscription != null && !m_SpinnerSubscription.isUnsubscribed()) {
            m_SpinnerSubscription.unsubscribe();
        }
    }

    // Spinner methods

    private void hideSpinner() {
        // Cancels a timer that has not fired yet, so the message never appears after the load
        // ends, then hides one already shown.
        unsubscribeSpinner();

        m_PydView.HideDataLoadingMessage();
    }

    private void showSpinner() {
        // The timer emits once after the configured delay. hideSpinner runs from onCompleted and
        // onError, so if a load finishes within the delay the message never shows, e.g. a 300 ms
        // load against a 500 ms delay.
        m_SpinnerObservable = Observable.timer(m_Context.getResources().getInteger(R.integer.showLoadingSpinnerOnWeatherScreenDelayMs), TimeUnit.MILLISECONDS);
        // observeOn puts ShowDataLoadingMessage on the main thread.
        m_SpinnerSubscription = m_SpinnerObservable.observeOn(m_ThreadProvider.mainThread()).subscribeOn(m_ThreadProvider.newThread()).subscribe(new Action1<Long>() {
            @Override
            public void call(Long aLong) {
                m_PydView.ShowDataLoadingMessage();
            }
        });
    }

    // handle data

    private void handleData(ArrayList<UVDataInfo> fiveDaysUvDataLst){
        // Uses the entry matching the stored algorithm day. If none matches and the list has
        // entries, the first entry is used, its Date becomes the new algorithm day and the view is
        // told. For example, an algorithm day missing from the returned five days falls back to
        // the first day. A null or empty list leaves whatever getUvDataInfoForDay returned.
        String algorithmDay = m_UserService.getAlgorithmDay();
        UVDataInfo uvDataInfo = m_UvService.getUvDataInfoForDay(fiveDaysUvDataLst, algorithmDay);
        if (uvDataInfo == null && fiveDaysUvDataLst != null && fiveDaysUvDataLst.size() != 0) {
            uvDataInfo = fiveDaysUvDataLst.get(0);
            m_UserService.setAlgorithmDay(uvDataInfo.Date);
            m_PydView.SetAlgorithmDay();
        }
        String userUUID = m_UserService.getCurrentUserUUID();

        CoinInfo coinInfo = new CoinInfo();
        coinInfo.PreferedUVType = m_UserService.getPreferedUVDataType();
        coinInfo.NoSPF = m_UserService.getNoSPF();
        coinInfo.Environment = m_UserService.getEnvironment();
        coinInfo.Account = m_AccountRepository.getAccount();
        coinInfo.UVDataInfo = uvDataInfo;
        coinInfo.ShowIntro = m_UserService.shouldShowIntro();
        coinInfo.ShowConsent = m_UserService.shouldShowConsent();
        coinInfo.UserUUID = userUUID;
        coinInfo.Readings = m_CoinReadingUVIRepository.getCoinReadings(userUUID);
        // Intervals are limited to the current date.
        coinInfo.Intervals = m_CoinIntervalRepository.getIntervals(Utils.getCurrentDate(), userUUID);
        m_View.updateUI(coinInfo);

        // Sent after updateUI, only when the account exists, contains this user and that user's
        // DeviceType is not 2; otherwise nothing is broadcast.
        AccountData accountData= m_AccountRepository.getAccount();
        if (accountData != null) {
            UserData userData = accountData.getUser(userUUID);
            if (userData != null && userData.DeviceType != 2) {
                Intent i = new Intent("SUNSENSE_PRO_READINGS");
                i.putExtra("USER_UUID", userUUID);
                m_Context.sendBroadcast(i);
            }
        }
    }

    /**
     * Maps download failures to screen messages and calls handleData only for filtered data. Any
     * other error is rethrown through Exceptions.propagate, which wraps checked exceptions as
     * unchecked. Only onCompleted or onError hides the spinner.
     */
    private class UvDataSubscriber extends DefaultSubscriber<ArrayList<UVDataInfo>> {
        @Override
        public void onError(Throwable e) {
            hideSpinner();

            if (e instanceof UvWebServiceException)
                m_PydView.ShowFailedToDownloadDataMessage();
            else if (e instanceof NoLocationAvaliableEception) {

                // Without a location a CoinInfo is still sent, with no UV data and empty readings
                // and intervals, so the view still receives the user's settings before the
                // no-location message.
                CoinInfo coinInfo = new CoinInfo();
                coinInfo.PreferedUVType = m_UserService.getPreferedUVDataType();
                coinInfo.NoSPF = m_UserService.getNoSPF();
                coinInfo.Environment = m_UserService.getEnvironment();
                coinInfo.Account = m_AccountRepository.getAccount();
                coinInfo.UVDataInfo = null;
                coinInfo.ShowIntro = m_UserService.shouldShowIntro();
                coinInfo.UserUUID = m_UserService.getCurrentUserUUID();
                coinInfo.Readings= new ArrayList<>();
                coinInfo.Intervals= new ArrayList<>();

                m_View.updateUI(coinInfo);
                m_PydView.ShowNoLocationAvailableMessage();
            }
            else if (e instanceof InvalidUvDataException) {
                // check if the invalid data contains the algorithm day
                InvalidUvDataException exception = (InvalidUvDataException) e;
                String currentDate = m_UserService.getAlgorithmDay();
                // The message and the clock clear apply only when the invalid data includes the
                // algorithm day, with that day inserted into the resource format using the
                // configuration's locale. Otherwise the filtered data is rendered through
                // handleData.
                if (exception.containsDate(currentDate)) {
                    // format string for Invalid Uv data
                    String engFormat = m_Context.getString(R.string.uv_data_invalid_text);

                    // algorithm day
                    String dayTime24Str = m_UserService.getAlgorithmDay();
                    // localized string
                    String localizedFormatStr = String.format(m_Context.getResources().getConfiguration().locale, engFormat, dayTime24Str);
                    // raise event for notify app user
                    m_PydView.ShowDataInvalidMessage(localizedFormatStr);

                    m_PydView.ClearClock();
                } else{
                    // load the filtered data
                    handleData(exception.FilteredUvDataLst.first);
                }
            }
            else
                throw Exceptions.propagate(e);
        }

        @Override
        public void onNext(ArrayList<UVDataInfo> fiveDaysUvDataLst) {

            handleData(fiveDaysUvDataLst);
        }

        @Override
        public void onCompleted() {
            hideSpinner();
        }
    }

    /**
     * Handles stored data, so no download or location messages are shown: invalid data and a null
     * list both just clear the clock.
     */
    private class DbUvDataSubscriber extends DefaultSubscriber<ArrayList<UVDataInfo>> {

        @Override
        public void onError(Throwable e) {
            hideSpinner();

            if (e instanceof InvalidUvDataException) {
                m_PydView.ClearClock();
            } else
                throw Exceptions.propagate(e);
        }

        @Override
        public void onNext(ArrayList<UVDataInfo> uvDataInfoArrayList) {
            if (uvDataInfoArrayList != null) {

                handleData(uvDataInfoArrayList);
            } else {
                m_PydView.ClearClock();
            }
        }

        @Override
        public void onCompleted() {
            hideSpinner();
        }
    }

    public void didShowIntro() {
        m_UserService.didShowIntro();
    }
}
