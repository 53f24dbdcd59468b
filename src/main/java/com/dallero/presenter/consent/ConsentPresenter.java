/*
 * Stores and reads the user's privacy consent choices and deletes the user's account on request.
 * Consent flags live in shared preferences; saving them also switches Firebase Analytics
 * collection and, for a signed-in user, starts a background service to send the update. Account
 * deletion runs on a plain thread using the stored token and shared secret. It then posts the
 * outcome back through a Handler, so the view's logUserOff or showError runs on the thread that
 * built the presenter.
 */
package com.dallero.presenter.consent;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dallero.GlobalConstants;
import com.dallero.data.entity.account.UserData;
import com.dallero.data.net.WebAccess;
import com.dallero.data.repository.AccountRepository;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import java.util.ArrayList;

public class ConsentPresenter
{
    private UtilsSharedPreferences m_UtilsSharedPreferences;
    private WebAccess m_WebAccess;
    private Context m_Context;
    private AccountRepository m_AccountRepository;
    private IConsentView m_View;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread running the
     * constructor; that thread must have one or the constructor throws.
     */
    private Handler m_Hander;
    private FirebaseAnalytics m_FirebaseAnalytics;

    public ConsentPresenter(Context context, IConsentView view)
    {
        m_Context = context;
        m_View = view;

        m_UtilsSharedPreferences = new UtilsSharedPreferences(m_Context);
        m_WebAccess = new WebAccess(m_Context);
        m_AccountRepository = new AccountRepository(m_Context);

        m_Hander = new Handler();
        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(m_Context);
    }

    public void deleteAccount()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                boolean success = false;
                // Missing credentials default to empty strings; the delete is still attempted and
                // any exception it throws is handled below.
                String token = m_UtilsSharedPreferences.getString(GlobalConstants.PREF_KEY_TOKEN, "");
                String sharedSecret = m_UtilsSharedPreferences.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "");
                try
                {
                    ArrayList<UserData> users = m_AccountRepository.getAccount().Users;
                    // Only the first user is deleted. An empty Users list fails the delete.
                    UserData userData = users.get(0);

                    m_WebAccess.deleteAccount(token, sharedSecret, userData.UserUuid);
                    success = true;
                }
                catch (Exception e)
                {
                    // Any exception, from reading the account or from the web call, leaves success
                    // false and is only logged here.
                    Utils.log(e.toString());
                }

                // Called on the worker thread; updateScreen moves the view call onto the Handler's
                // thread.
                updateScreen(success);
            }
        }.start();
    }

    private void updateScreen(final boolean success)
    {
        m_Hander.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(!success)
                {
                    m_View.showError("Failed to delete account");
                }
                else
                {
                    m_View.logUserOff();
                }
            }
        });
    }

    public void saveConsent(boolean googleAnalytics, boolean firebaseAnalytics, boolean dataSharing)
    {
        // Stores false under the show-consent-on-first key, recording that a choice has been
        // saved.
        m_UtilsSharedPreferences.putBoolean(GlobalConstants.PREF_KEY_SHOW_CONSENT_ON_FIRST, false);
        m_UtilsSharedPreferences.putBoolean(GlobalConstants.PREF_KEY_CONSENT_GA, googleAnalytics);
        m_UtilsSharedPreferences.putBoolean(GlobalConstants.PREF_KEY_CONSENT_FA, firebaseAnalytics);
        m_UtilsSharedPreferences.putBoolean(GlobalConstants.PREF_KEY_CONSENT_DS, dataSharing);

        m_FirebaseAnalytics.setAnalyticsCollectionEnabled(googleAnalytics);

        if (Utils.isSignedIn(m_Context))
        {
            // Consent is sent through DorsalorService only for a signed-in user, with the
            // UPDATE_CONSENT category marking this request.
            Intent intent = new Intent(m_Context, DorsalorService.class);
            intent.addCategory("UPDATE_CONSENT");
            m_Context.startService(intent);
        }

        // Navigation happens right away; the service request is not awaited.
        m_View.goToSettings();
    }

    public void getConsent()
    {
        // Each flag defaults to true when nothing has been saved yet, for example on first launch.
        boolean googleAnalytics = m_UtilsSharedPreferences.getBoolean(GlobalConstants.PREF_KEY_CONSENT_GA, true);
        boolean firebaseAnalytics = m_UtilsSharedPreferences.getBoolean(GlobalConstants.PREF_KEY_CONSENT_FA, true);
        boolean dataSharing = m_UtilsSharedPreferences.getBoolean(GlobalConstants.PREF_KEY_CONSENT_DS, true);

        // The first argument is always true here, so the consent dialog is requested on every
        // call.
        m_View.showConsent(true, googleAnalytics, firebaseAnalytics, dataSharing);
    }
}
